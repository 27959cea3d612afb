package com.appboy;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

/**
 * Stands in for the Appboy marketing SDK's IAppboyNavigator: opens the news feed or a URI when
 * a feed card or an in-app message asks to.
 */
public interface IAppboyNavigator {

    void gotoNewsFeed(Context context, Bundle extras);

    void gotoURI(Context context, Uri uri, Bundle extras);
}
