/*
 * Declares an empty final class with no fields or methods.
 */
package com.mivato.taskhub.ad.gdt;

public final class GdtRewardBackport0  {
}
