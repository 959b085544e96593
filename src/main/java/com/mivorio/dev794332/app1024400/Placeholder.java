/*
 * Empty final class with no fields or methods; it holds no state.
 */
package com.mivorio.dev794332.app1024400;

@SuppressWarnings("WeakerAccess")
public final class Placeholder {
}
