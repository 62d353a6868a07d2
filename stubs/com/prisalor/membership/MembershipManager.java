// Stand-in for the members' sign-in, which can't be had here: nobody is signed in, so a url goes out as it is.
package com.prisalor.membership;

public class MembershipManager {

    private static MembershipManager sInstance;

    public static MembershipManager getInstance() {
        if (sInstance == null) {
            sInstance = new MembershipManager();
        }

        return sInstance;
    }

    public String addMembershipParamsIfNeeded(final String url) {
        return url;
    }
}
