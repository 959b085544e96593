/*
 * Supplies the ItemBindingHelper that DashboardAdapter uses to fill each item.
 */
package com.mivorio.dev794332.app1024400;

interface ItemBindingProvider {
    ItemBindingHelper getItemBindingUtils();
}
