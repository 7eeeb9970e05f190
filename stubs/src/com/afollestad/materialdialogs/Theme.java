// Stand-in for material-dialogs (com.afollestad.materialdialogs) Theme: the dialog's light or dark look.
package com.afollestad.materialdialogs;

public enum Theme {
    LIGHT, DARK
}
