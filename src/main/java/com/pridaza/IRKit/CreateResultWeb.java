/*
 * Holds a web call's result object and its error code: 0 with an object, 1000 by default, or a
 * given code.
 */
package com.pridaza.IRKit;

class CreateResultWeb {
    public Object obj;
    public int error;

    public CreateResultWeb() {
        this.error = 1000;
    }

    public CreateResultWeb(Object obj) {
        this.obj = obj;
        this.error = 0;
    }

    public CreateResultWeb(int error) {
        this.error = error;
    }
}
