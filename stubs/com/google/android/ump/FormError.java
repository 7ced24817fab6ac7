/* Stand-in for the User Messaging Platform consent SDK. */
package com.google.android.ump;

public final class FormError {
    private FormError() {}
}
