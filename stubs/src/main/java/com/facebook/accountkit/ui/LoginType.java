// Stand-in for Facebook Account Kit (no servers behind it).
package com.facebook.accountkit.ui;

public enum LoginType
{
    PHONE,
    EMAIL
}
