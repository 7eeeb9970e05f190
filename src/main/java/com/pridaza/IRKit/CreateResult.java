/*
 * Pairs a created remote with an error code: 0 when built with a remote, 1000 when built with no
 * arguments, or a given code.
 */
package com.pridaza.IRKit;

class CreateResult implements ConstValue {
    Object remote;
    int error;

    public CreateResult()
    {
        this.error = 1000;
    }

    public CreateResult(Object remote)
    {
        this.remote = remote;
        this.error = 0;
    }

    public CreateResult(int error)
    {
        this.error = error;
    }
}
