/*
 * Lets a component ask its host to start an activity for a result under a given request code.
 */
package com.zalvovik.hipertrack.tasks;

import android.content.Intent;

public interface StartActivityForResultInterface {
    void  myStartActivityForResult(Intent intent,int requestCode);
}
