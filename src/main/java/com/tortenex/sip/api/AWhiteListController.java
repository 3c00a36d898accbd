/*
 * Abstract whitelist API with one shared instance, a WhiteListControllerImpl created when the
 * class loads. Callers get it through getInstance and use it to replace, query, load and save the
 * set of allowed domains.
 */
package com.tortenex.sip.api;

import android.content.Context;

import com.tortenex.sip.api.impl.WhiteListControllerImpl;

import java.util.Set;

public abstract class AWhiteListController
{

    private static AWhiteListController theWhiteListController = new WhiteListControllerImpl();
    
    public static AWhiteListController getInstance() {
        return theWhiteListController;
    }
    
    public abstract void updateWhiteList(Set<String> whiteList);
    
    public abstract boolean isDomainInWhiteList(String domain);
    
    public abstract void loadWhitelistURLs(Context context);
    
    public abstract void saveWhitelistURLs(Context context);
}
