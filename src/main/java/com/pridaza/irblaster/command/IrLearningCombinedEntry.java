package com.pridaza.irblaster.command;

/**
 * One high/low pair of the combined table: the indices of its high and its low duration.
 */
public class IrLearningCombinedEntry
{
    private int fHighIndex;
    private int fLowIndex;

    public IrLearningCombinedEntry(int highIndex, int lowIndex)
    {
        fHighIndex = highIndex;
        fLowIndex = lowIndex;
    }

    public int getHighIndex()
    {
        return fHighIndex;
    }

    public int getLowIndex()
    {
        return fLowIndex;
    }
}
