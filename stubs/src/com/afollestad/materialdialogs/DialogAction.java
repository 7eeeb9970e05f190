// Stand-in for material-dialogs (com.afollestad.materialdialogs) DialogAction: the three dialog buttons.
package com.afollestad.materialdialogs;

public enum DialogAction {
    POSITIVE, NEUTRAL, NEGATIVE
}
