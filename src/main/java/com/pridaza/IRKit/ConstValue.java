package com.pridaza.IRKit;

/**
 * Marker shared by the kit classes. The codes they use are written as literals where used.
 */
interface ConstValue {
}
