/*
 * A Firebase messaging service that handles incoming push messages and new registration tokens. A
 * message with a data payload goes to handleDataMessage, and a notification payload only has its
 * body logged; a message can carry both. When a new token arrives, the service subscribes the
 * device to a topic named after the app's package and then calls handleNewToken.
 */
package de.seltatec.android;

import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class PushNotificationProviderFirebase extends FirebaseMessagingService
{
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0)
        {
            this.handleDataMessage();
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null)
        {
            // Logged at debug level only; the notification is not shown from here.
            Log.d("READERAPP", "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

    }

    @Override
    public void onNewToken(String refreshedToken)
    {
        Log.d("READERAPP", "Refreshed token received");

        // The package name serves as the topic, so every installation of the same app joins the
        // same topic.
        String packageName = this.getApplication().getPackageName();

        FirebaseMessaging.getInstance().subscribeToTopic(packageName)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        // Runs later when the subscription task finishes; only success or failure
                        // is logged, and a failure is not retried.
                        Log.d("READERAPP", (task.isSuccessful()) ? "subscribed to app topic: " + packageName : "error subscribing to app topic");
                    }
                });

        // Called right after the subscription is started, not after it completes, so it runs
        // before the result above is known.
        this.handleNewToken(refreshedToken);
    }

    private void handleDataMessage()
    {
    }

    private void handleNewToken(String token)
    {

    }
}
