/*
 * Empty class with no fields or methods.
 */
package com.zensara.view.navigation;

public class BookAppView {
}
