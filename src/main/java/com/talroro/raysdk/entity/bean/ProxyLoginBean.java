/*
 * Declares an empty class with no fields or methods.
 */
package com.talroro.raysdk.entity.bean;

public class ProxyLoginBean {
}
