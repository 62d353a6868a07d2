/*
 * Turns incoming push strings into notifications and keeps the stored message list in step with
 * the server. A push either becomes a plain notification or, when it carries ';;;' details with an
 * id, triggers a background fetch of the full message. Depending on markers in the details, that
 * message is shown at once, only inside a circle around a point, or only inside a polygon.
 * Polygon-bound messages are saved with their geo-fencing flag, and a location listener registered
 * on the first received push rechecks them after each move beyond 100 metres. syncMessages pulls
 * the server list, reconciles it through MessageDatabase and broadcasts
 * MESSAGE_ACTION_UPDATE_MESSAGE_LIST.
 */
package com.prisalor.messages;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.prisalor.analytics.AppAnalytics;
import com.prisalor.api.error.ErrorEntity;
import com.prisalor.app.AppCore;
import com.prisalor.app.AsyncCallback;
import com.prisalor.app.CachingManager;
import com.prisalor.app.DataSource;
import com.prisalor.constants.AppConstants;
import com.prisalor.layout.MainController;
import com.prisalor.layout.R;
import com.prisalor.membership.MembershipManager;
import com.prisalor.parser.JsonParser;
import com.prisalor.pushnotifications.GeoFencingHelper;
import com.prisalor.storage.StorageException;
import com.prisalor.utils.DateUtils;
import com.prisalor.utils.StringUtils;

import java.util.List;

/**
 * Singleton object to handle base functionality of messages.
 * 
 */
public class MessageHandler implements AppConstants {

    /**
     * Marker looked for in the details part of a push; together with non-empty paths on the
     * fetched message, it selects the polygon check.
     */
    private static final String GEO_FENCING_ENABLED = "gf=1";
    /**
     * Searched for in the push details; the id is taken as the text starting three characters
     * after where this key is found.
     */
    private static final String PUSH_ID_KEY = "id";

    // the amount of distance from the last saved position after that we must create new saved point for location
    private static final int GEO_FENCING_MIN_DISTANCE = 100;

    // ~ Local Action for message broadcasting -----------------------------------------------------
    public static final String MESSAGE_ACTION_UPDATE_MESSAGE_LIST = "update_message_list";

    /**
     * Tab id sent with each sync request. Until setMessageTabId is called it is null, and
     * String.format then writes the text null into the URL.
     */
    private String mMessageTabId;
    private Context mContext;

    /**
     * The request currently in flight; while it is non-null, further syncMessages calls do nothing
     * until onResult or onError clears it. Being static, it is shared by all callers.
     */
    private static AsyncCallback<String> localCallback;
    private static MessageHandler instance;

    /**
     * Creates the singleton on first use and replaces its context on every call, so the latest
     * caller's context is used for broadcasts and notifications.
     */
    public static MessageHandler getInstance(Context context) {
        if (instance == null) {
            instance = new MessageHandler(context);
        }

        instance.mContext = context;

        return instance;
    }

    private MessageHandler(Context context) {
        mContext = context;
    }

    public void setMessageTabId(String messageTabId) {
        this.mMessageTabId = messageTabId;
    }

    /**
     * Starts at most one sync at a time: while a request is pending, another call returns at once
     * and its callback is never invoked. On success, the server JSON is parsed, reconciled by
     * MessageDatabase.updateMessages (which returns null on a storage failure) and handed to the
     * callback.
     */
    public void syncMessages(final AsyncCallback<List<MessageEntity>> callback) {
        if (localCallback == null) {
            final CachingManager cacher = AppCore.getInstance().getCachingManager();
            final String deviceToken = AppCore.getInstance().getAppSettings().getDeviceToken(mContext);
            String url = String.format("messages.php?app_code=%s&tab_id=%s&dev_token=%s&platform=android",
                                        cacher.getAppCode(), mMessageTabId, deviceToken);
            url = MembershipManager.getInstance().addMembershipParamsIfNeeded(url);

            localCallback = new AsyncCallback<String>() {
                @Override
                public void onResult(String result) {
                    List<MessageEntity> serverMessages = JsonParser.parseMessages(result);
                    List<MessageEntity> listItems = MessageDatabase.getInstance().updateMessages(serverMessages);
                    if (callback != null) {
                        callback.onResult(listItems);
                    }

                    // send a broadcast for inform an activity/fragments about updating data
                    Intent intent = new Intent(MESSAGE_ACTION_UPDATE_MESSAGE_LIST);
                    mContext.sendBroadcast(intent);

                    // Cleared last, so a new sync can start only after this one has done its work
                    // and sent the broadcast.
                    localCallback = null;
                }

                @Override
                public void onError(ErrorEntity errorEntity, Throwable exception) {
                    if (callback != null) {
                        callback.onError(errorEntity, exception);
                    }
                    localCallback = null;
                }
            };

            DataSource.getInstance().getData(localCallback, url);
        }
    }

    /**
     * Shows a notification for any non-empty push, then registers the location listener.
     * mLocationListener stays set afterwards, so later pushes do not add a second listener.
     */
    public void onReceive(String message) {
        // display notification for the received message.
        if (StringUtils.isNotEmpty(message)) {
            checkAndSendNotification(mContext, message);
        }

        // ensure that we have location listener.
        if (mLocationListener == null) {
            mLocationListener = getLocationListener();
            AppCore.getInstance().getLocationFinder().addLocationListener(mLocationListener);
        }
    }

    /**
     * Displays an icon at the notification bar.
     * 
     * @param context
     *            the current context.
     * @param message
     *            the message to display.
     */
    private void sendNotification(final Context context, final String message, final MessageEntity richNotification) {
        // Put the message into a notification and post it.
        final int NOTIFICATION_ID = 1;

        String titleMessage = context.getString(R.string.app_name);
        final Notification notification = buildNotification(context,
                R.drawable.icon_icon, titleMessage, message, richNotification);

        final NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // Every notification uses id 1, so a new push replaces the one still shown rather than
        // stacking beside it.
        notificationManager.notify(NOTIFICATION_ID, notification);

        // track notification receive
        AppAnalytics.sendAction(context, "receivedNotification", null);
    }

    /**
     * Creates notification.
     * 
     * @param context
     *            the current context.
     * @param notificationIcon
     *            the icon for the notification.
     * @param titleMessage
     *            the title for the notification.
     * @param bodyMessage
     *            the message to display in a notification.
     * @return the notification object.
     */
    @SuppressLint("NewApi")
    private Notification buildNotification(final Context context,
                                           final int notificationIcon,
                                           final String titleMessage,
                                           final String bodyMessage,
                                           final MessageEntity richNotification) {
        // Tapping opens MainController with a flag to show the message tab. The full entity is
        // attached only when it has a tab id or URL to navigate to.
        final Intent notificationIntent = new Intent(context, MainController.class);

        // mark that the message tab should be opened
        notificationIntent.putExtra("OPEN_MESSAGE_TAB_PROPERTY", true);

        if (richNotification != null
                && (StringUtils.isNotEmpty(richNotification.getTabId()) || StringUtils.isNotEmpty(richNotification.getUrl()))) {
            notificationIntent.putExtra("RICH_PUSH_PROPERTY", richNotification);
        }

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across pushes and
        // overwrites its extras, in line with the single notification id.
        final PendingIntent contentIntent = PendingIntent.getActivity(
                                                context,
                                                0,
                                                notificationIntent,
                                                PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification;

        // On Jelly Bean and newer, the compat builder gives expandable big text and high priority,
        // and the empty vibrate array sets a pattern with no steps. Older versions fall back to
        // the plain constructor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            final NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(bodyMessage);

            notification = new NotificationCompat.Builder(context)
                    .setTicker(bodyMessage)
                    .setContentTitle(titleMessage)
                    .setSmallIcon(notificationIcon)
                    .setStyle(bigTextStyle)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setVibrate(new long[0])
                    .build();
        } else {
            notification = new Notification(notificationIcon, titleMessage, System.currentTimeMillis());
        }

        // Applies to both branches: auto-cancel removes the notification when tapped, and
        // setLatestEventInfo sets the title, the body and the tap intent on either kind of
        // notification.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.setLatestEventInfo(context, titleMessage, bodyMessage, contentIntent);

        // put the default sound
        notification.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        return notification;
    }

    /**
     * Displays an icon at the notification bar. If message contains geo location details -
     * notification will be displayed only if we are in the area.
     * 
     * @param context
     *            the current context.
     * @param message
     *            the message to display.
     */
    private void checkAndSendNotification(Context context, String message) {
        final int SEPARATOR_LEN = 3;

        // Push format: visible text, then ';;;', then details. 'Sale;;;id=42' gives detailsText
        // 'id=42', idStartIndex 0 and id '42', so the details are fetched. 'Sale;;;la=1' has no id
        // key but contains 'la', so 'Sale' is shown directly. Details with neither key show
        // nothing.
        int detailsIndex = message.indexOf(";;;");
        if (detailsIndex != -1) {
            String detailsText = message.substring(detailsIndex + SEPARATOR_LEN);
            int idStartIndex = detailsText.indexOf(PUSH_ID_KEY);
            if (idStartIndex != -1) {
                // SEPARATOR_LEN is reused here to skip the two-letter key and one following
                // character; everything after that, to the end, is taken as the id.
                String id = detailsText.substring(idStartIndex + SEPARATOR_LEN);
                send(context, message, detailsIndex, detailsText, id);
            } else {
                // location push without id
                int locationIndex = detailsText.indexOf("la");
                if (locationIndex != -1) {
                    sendNotification(context, message.substring(0, detailsIndex), null);
                }
            }

        } else {
            // Without the separator, the whole string is the notification text.
            sendNotification(context, message, null);
        }
    }

    /**
     * Fetches the message details for id on a background thread, then decides on the main thread
     * how to present them. Every path ends with syncMessages, so stored messages catch up.
     */
    private void send(final Context context, final String message, final int detailsIndex,
                             final String detailsText, final String id) {
        AsyncTask<Void, Void, MessageEntity> getDetailsTask = new AsyncTask<Void, Void, MessageEntity>() {
            @Override
            protected MessageEntity doInBackground(Void... params) {
                String messageDetailUrl = "push_message_details.php?push_id=" + id;
                String dataToParse = DataSource.getInstance().getData(messageDetailUrl);
                return JsonParser.parseRichNotification(dataToParse);
            }

            @Override
            protected void onPostExecute(MessageEntity result) {
                super.onPostExecute(result);
                String messageText = message.substring(0, detailsIndex);
                if (result == null) {
                    // the details could not be read: show the text alone
                    sendNotification(context, messageText, null);
                    syncMessages(null);
                    return;
                }
                result.setTitle(messageText);

                // Order of checks: the 'gf=1' marker with non-empty paths selects the polygon;
                // otherwise 'la' in the details selects the circle; otherwise the message is shown
                // at once. A polygon message gets its geo-fencing flag set first, so it is saved
                // as pending if the user is outside the area.
                int availableIndex = detailsText.indexOf(GEO_FENCING_ENABLED);
                if (availableIndex >= 0 && StringUtils.isNotEmpty(result.getPaths())) {
                    result.setGeoFencingEnabled(true);
                    sendForSpecificArea(context, messageText, result);
                } else if (detailsText.indexOf("la") != -1) {
                    sendForCircledArea(context, message, messageText, result);
                } else {
                    sendNotification(context, messageText, result);
                }

                // update messages in local storage.
                syncMessages(null);
            }
        };
        getDetailsTask.execute();
    }

    /**
     * Notifies and saves only when checkTextFieldsOnEmpty reports false for longitude, latitude
     * and radius, a current location is known, and that location lies within the radius plus the
     * tolerance in isInArea. Otherwise the push is dropped without being stored here.
     */
    private void sendForCircledArea(Context context,
                                    String message,
                                    String title,
                                    MessageEntity richNotification) {

        String longitude = richNotification.getLongitude();
        String latitude = richNotification.getLatitude();
        String radius = richNotification.getRadius();

        if (!StringUtils.checkTextFieldsOnEmpty(longitude, latitude, radius)) {
            double pointLat = Double.parseDouble(latitude);
            double pointLong = Double.parseDouble(longitude);
            double r = Double.parseDouble(radius);

            Location currentLocation = AppCore.getInstance().getLocationFinder().getCurrentLocation();
            if (currentLocation != null) {
                double currentLat = currentLocation.getLatitude();
                double currentLong = currentLocation.getLongitude();
                if (isInArea(pointLong, pointLat, currentLong, currentLat, r)) {
                    sendNotification(context, title, richNotification);

                    // save message in database
                    saveMessage(richNotification);
                }
            }
        }
    }

    /**
     * Tests the current position against the polygon built from the message paths. Inside, the
     * flag is cleared and the notification shown. Outside, a message without an expiry stops being
     * tracked, while one with an expiry keeps its flag and location searching starts. Either way
     * the message is saved, so checkGFmessages can find it later. With no current location nothing
     * happens, and any exception is printed and swallowed.
     */
    private void sendForSpecificArea(Context context,
                                     String title,
                                     MessageEntity message) {
        try {
            Location currentLocation = AppCore.getInstance().getLocationFinder().getCurrentLocation();
            if (currentLocation != null) {
                double currentLat = currentLocation.getLatitude();
                double currentLong = currentLocation.getLongitude();

                GeoFencingHelper.GeoPoint[] points = GeoFencingHelper.GeoPoint.createList(message.getPaths());
                GeoFencingHelper.GeoPoint point = new GeoFencingHelper.GeoPoint(currentLat, currentLong);

                boolean isInArea = GeoFencingHelper.isContainCoordinate(points, point);

                message.setTitle(title);

                if (isInArea) {
                    message.setGeoFencingEnabled(false);
                    sendNotification(context, title, message);
                } else {
                    if (message.getActiveTill() == 0) {
                        // stop searching for timeless message
                        message.setGeoFencingEnabled(false);
                    } else {
                        AppCore.getInstance().getLocationFinder().startSearching();
                    }
                }

                saveMessage(message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Storage failures are only printed; callers carry on as if the message was saved.
     */
    private void saveMessage(MessageEntity message) {
        try {
            MessageDatabase.getInstance().addMessage(message);
        } catch (StorageException e) {
            e.printStackTrace();
        }
    }

    /**
     * Revisits unread geo-fenced messages on each qualifying location change. A message with an
     * expiry is rechecked while DateUtils.getDateWithOffset of activeTill is still in the future.
     * Once that time has passed, its flag is cleared in memory only, not saved. Searching
     * continues while any message in this list still has the flag set, and stops otherwise.
     */
    private void checkGFmessages() {
        List<MessageEntity> messages = MessageDatabase.getInstance().getMessages(true);
        for (MessageEntity message : messages) {
            if (message.isGeoFencingEnabled()) {
                if (message.getActiveTill() > 0) {
                    long activeTillTime = DateUtils.getDateWithOffset(message.getActiveTill()).getTime();
                    if (activeTillTime > System.currentTimeMillis()) {
                        if (mContext != null) {
                            sendForSpecificArea(mContext, message.getTitle(), message);
                        }
                    } else {
                        message.setGeoFencingEnabled(false);
                    }
                } else if (mContext != null) {
                    sendForSpecificArea(mContext, message.getTitle(), message);
                }
            }
        }

        boolean foundGeoFencingEnabled = false;
        for (MessageEntity message : messages) {
            if (message.isGeoFencingEnabled()) {
                foundGeoFencingEnabled = true;

                break;
            }
        }

        if (foundGeoFencingEnabled) {
            AppCore.getInstance().getLocationFinder().startSearching();
        } else {
            AppCore.getInstance().getLocationFinder().stopSearching();
        }
    }

    /**
     * Great-circle distance by the haversine formula: degrees become radians, a sums the
     * half-angle sine terms, and 2·asin(√a)·R scales the central angle by R, so the result and r
     * are in R's units. Example: points 0.01 degrees of latitude apart give 0.01·π/180·R ≈ 1.11,
     * which passes even with r = 0 because of the tolerance of 2.
     */
    private static boolean isInArea(double pointLong, double pointLat, double userLong, double userLat, double r) {
        double R = 6367.4446571225;

        double p1 = userLat * Math.PI / 180;
        double p2 = pointLat * Math.PI / 180;
        double a = (p2 - p1) / 2;
        a = Math.sin(a) * Math.sin(a);

        double dLong = (pointLong * Math.PI / 180 - userLong * Math.PI / 180) / 2;
        a += Math.cos(p1) * Math.cos(p2) * Math.sin(dLong) * Math.sin(dLong);

        a = 2 * Math.asin(Math.sqrt(a)) * R;

        // small tolerance added to the radius
        if (a <= 2 + r) {
            return true;
        } else
            return false;
    }

    // ===========================================================
    // Listeners
    // ===========================================================
    
    private Location mLastSavedLocation;
    /**
     * Created once in onReceive; mLastSavedLocation is the location at which the last geo-fence
     * check ran.
     */
    private LocationListener mLocationListener;
    private LocationListener getLocationListener() {
        return new LocationListener() {
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) { }

            @Override
            public void onProviderEnabled(String provider) { }

            @Override
            public void onProviderDisabled(String provider) { }

            @Override
            public void onLocationChanged(Location location) {

                // The first location always triggers a check; later ones trigger a check only when
                // more than 100 metres from the saved location, which then becomes the new
                // baseline. Example: a move of 80 m is ignored and the baseline kept, so a second
                // 80 m move in the same direction (160 m in total) triggers a check.
                if (mLastSavedLocation == null) {
                    mLastSavedLocation = location;
                    checkGFmessages();
                } else {
                    float distance = mLastSavedLocation.distanceTo(location);
                    if (distance > GEO_FENCING_MIN_DISTANCE) {
                        mLastSavedLocation = location;
                        checkGFmessages();
                    }
                }
            }
        };
    }
}
