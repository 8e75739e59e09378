/*
 * Group_bean subtype that adds no members of its own.
 */
package com.elderix.mb.android.beans.basic;

public class Vender_bean  extends Group_bean{
}
