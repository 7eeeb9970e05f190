package com.pridaza.IRKit;

/**
 * Marker shared by the kit classes, beside ConstValue.
 */
interface ConstValueInt {
}
