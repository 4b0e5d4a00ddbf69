/*
 * Merges the string, file, network and code constant interfaces into one type that classes can
 * implement.
 */
package com.obrozo.ziyoufang.utils;

public interface ActivityString extends CommonString, FileString, NetString, CommonCode {

}
