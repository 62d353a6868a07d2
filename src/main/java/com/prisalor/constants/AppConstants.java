/*
 * Declares no constants, so implementing it adds nothing.
 */
package com.prisalor.constants;

public interface AppConstants {
}
