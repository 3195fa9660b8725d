package com.zalvovik.hipertrack;

import android.content.Context;
import android.content.Intent;

/**
 * Hands a ticket over to one of the member's other apps.
 */
public class Utils {

    /**
     * Starts the app with that package name the way other apps start this one: ACTION_SEND,
     * text/plain, with the session and the ticket as extras.
     */
    public void startUploadApp(Context context, String packageName, String memberKey, String userCode,
                               String member_url_photo, String member_url_web_services, String ticketType,
                               String ticketNumber, String callRef, String instaBugSecretKey) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage(packageName);
        intent.setType("text/plain");
        intent.putExtra("member_key", memberKey);
        intent.putExtra("user_code", userCode);
        intent.putExtra("member_url_photo", member_url_photo);
        intent.putExtra("member_url_web_services", member_url_web_services);
        intent.putExtra("module", ticketType);
        intent.putExtra("ticket_number", ticketNumber);
        intent.putExtra("work_order_number", callRef);
        intent.putExtra("instabug_secret_key", instaBugSecretKey);
        context.startActivity(intent);
    }
}
