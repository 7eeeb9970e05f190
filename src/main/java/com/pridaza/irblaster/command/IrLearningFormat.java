/*
 * Compresses a learned IR waveform into a table-based byte layout. The timing array is read as
 * high/low duration pairs. Each distinct high and low value is stored once, each distinct pair of
 * their indices is stored once more, and the signal itself becomes a list of pair indices.
 * getLearningArray rebuilds these tables from the timing array on every call, then writes the
 * header, the tables and the packed pair indices. The private helpers share the four lists as
 * working state.
 */
package com.pridaza.irblaster.command;

import java.util.ArrayList;

public class IrLearningFormat
{
    private ArrayList<Integer> fHighSignalArray = new ArrayList<Integer>();
    private ArrayList<Integer> fLowSignalArray = new ArrayList<Integer>();
    private ArrayList<IrLearningCombinedEntry> fCombinedSignalArray = new ArrayList<IrLearningCombinedEntry>();
    private ArrayList<Integer> fNormalFrameArray = new ArrayList<Integer>();
    private int fCarrierFrequency;
    private int [] fTimingArray;

    /**
     * The timing array is kept by reference: even entries are high durations and odd entries are
     * low durations.
     */
    public IrLearningFormat(int carrierFrequency, int[] timingArray)
    {
        fCarrierFrequency = carrierFrequency;
        fTimingArray = timingArray;
    }

    private void convertTimingArray()
    {
        if(fTimingArray != null)
        {
            fHighSignalArray.clear();
            fLowSignalArray.clear();
            fCombinedSignalArray.clear();
            fNormalFrameArray.clear();

            // Stepping by two up to length - 1 drops a trailing unpaired value. Timings
            // {9000,4500,560,560,560,1690,560} yield highs [9000,560], lows [4500,560,1690], pairs
            // [(0,0),(1,1),(1,2)] and frame [0,1,2].
            for(int i = 0; i < fTimingArray.length - 1; i += 2)
            {
                int highIndex = searchMatchedIndex(fHighSignalArray, fTimingArray[i]);
                int lowIndex = searchMatchedIndex(fLowSignalArray, fTimingArray[i + 1] );

                int combinedIndex = searchMatchedCombinedIndex(highIndex, lowIndex);
                fNormalFrameArray.add(combinedIndex);
            }
        }
    }

    /**
     * Linear search that returns the position of an existing pair, or appends the pair, so each
     * pair appears only once.
     */
    private int searchMatchedCombinedIndex(int highIndex, int lowIndex)
    {
        for(int i = 0; i < fCombinedSignalArray.size(); i++)
        {
            IrLearningCombinedEntry signal = fCombinedSignalArray.get(i);
            if((signal.getHighIndex() == highIndex) && (signal.getLowIndex() == lowIndex))
            {
                return i;
            }
        }
        IrLearningCombinedEntry entry = new IrLearningCombinedEntry(highIndex , lowIndex);
        fCombinedSignalArray.add(entry);
        return fCombinedSignalArray.size() - 1;
    }

    private int searchMatchedIndex(ArrayList<Integer> timingArray, int value)
    {
        for(int i = 0; i < timingArray.size(); i++)
        {
            // get returns an Integer that is unboxed here, so the comparison is by value.
            if(timingArray.get(i) == value)
            {
                return i;
            }
        }
        timingArray.add(value);
        return timingArray.size() - 1;
    }

    public byte[] getLearningArray()
    {
        convertTimingArray();
        // The size is the tables plus six header bytes, two count bytes and one byte per two frame
        // entries, rounded up. The example above gives (2+3)*2+6+3+2+2 = 23.
        byte[] learningArray = new byte[
                (fHighSignalArray.size() + fLowSignalArray.size()) * 2 + 6 +
                        fCombinedSignalArray.size() + 2 +
                        fNormalFrameArray.size() / 2 +
                        ((fNormalFrameArray.size() % 2 > 0) ? 1 : 0 )
                ];
        int index = 0;
        learningArray[index ++] = (byte)(fCarrierFrequency & 0xFF);
        learningArray[index ++] = (byte)((fCarrierFrequency >> 8) & 0xFF); //carier frequency
        // Equals the combined table's offset plus its length, 19 in the example, and is cut to one
        // byte.
        learningArray[index ++] = (byte)((fHighSignalArray.size() + fLowSignalArray.size()) * 2 + 6 + fCombinedSignalArray.size()); //data length
        learningArray[index ++] = 6; //offset of high signal array, constant 6
        learningArray[index ++] = (byte)(fHighSignalArray.size() * 2 + 6); //offset of low signal array
        learningArray[index ++] = (byte)((fHighSignalArray.size() + fLowSignalArray.size()) * 2 + 6); //offset of combined signal array
        for(int i = 0; i < fHighSignalArray.size(); i++)
        {
            int val = fHighSignalArray.get(i);
            learningArray[i * 2 + index] = (byte)(val & 0xFF);
            learningArray[i * 2 + index + 1] = (byte)((val >> 8) & 0xFF);
        }
        index += fHighSignalArray.size() * 2;
        for(int i = 0; i < fLowSignalArray.size(); i++)
        {
            int val = fLowSignalArray.get(i);
            // Low values above 0x7FFF are divided by 8 and flagged with the top bit, so 40000
            // becomes 0x8000 | 5000 = 0x9388.
            if(val > 0x7FFF)
            {
                val = 0x8000 | (val / 8);
            }
            learningArray[i * 2 + index] = (byte)(val & 0xFF);
            learningArray[i * 2 + index + 1] = (byte)((val >> 8) & 0xFF);
        }
        index += fLowSignalArray.size() * 2;
        for(int i = 0; i < fCombinedSignalArray.size(); i++)
        {
            IrLearningCombinedEntry entry = fCombinedSignalArray.get(i);
            // Each index keeps only its low four bits: the high index goes in the low nibble and
            // the low index in the high nibble.
            int val = (entry.getHighIndex() & 0x0F) + ((entry.getLowIndex() << 4) & 0xF0);
            learningArray[i + index] = (byte)(val & 0xFF);
        }
        index += fCombinedSignalArray.size();
        learningArray[index ++] = (byte)(fNormalFrameArray.size() & 0xFF);
        learningArray[index ++] = (byte)((fNormalFrameArray.size() >> 8) & 0xFF);
        // Frame entries are packed two per byte, with the earlier entry in the low nibble. An odd
        // final entry is paired with 0, so frame [0,1,2] gives 0x10 and then 0x02.
        for(int i = 0; i < fNormalFrameArray.size(); i += 2)
        {
            int high = fNormalFrameArray.get(i);
            int low = ((i + 1) == fNormalFrameArray.size())? 0 : fNormalFrameArray.get(i + 1);
            int val = (high & 0x0F) + ((low << 4) & 0xF0);
            learningArray[i/2 + index] = (byte)(val & 0xFF);
        }
        return learningArray;
    }
}
