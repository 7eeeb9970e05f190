/*
 * Declares picker operations: reset, set a number, transmit IR, feed a boolean result, and read
 * results or completion.
 */
package com.pridaza.irapi;

public interface ITVSmartPicker
{
    int setPickerResult(Boolean keepTestRemote);

    void reset();

    void setNum(int num);

    String getPickerKey();

    RemoteInfo getModel();

    int transmitIR();

    SmartPickerResult[] getPickerResult();

    Boolean isPickerCompleted();

}
