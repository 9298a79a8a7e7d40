/*
 * Declares a model type that has no fields or methods.
 */
package com.syrorix.xunfang.modle;

public class AlarmModle {
}
