/*
 * Empty base class under Application that adds no behavior.
 */
package com.renmelia.consumer;

import android.app.Application;

public class HailoBaseApplication extends Application {

}
