/*
 * Holds one public static int field, set to 1000.
 */
package net.braronor.javaposdrv;

public class EscConst
{
    public static int PTR_DI_PENETRATE = 1000;
}
