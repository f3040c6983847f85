// Stand-in for com.google.firebase.dynamiclinks.ShortDynamicLink (see FirebaseDynamicLinks).
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public interface ShortDynamicLink {
    Uri getShortLink();
}
