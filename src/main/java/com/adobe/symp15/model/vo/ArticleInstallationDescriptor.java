/*
 * Adds local installation state to an article descriptor: whether it is installed, which version
 * is installed, and its local storage id.
 */
package com.adobe.symp15.model.vo;

public class ArticleInstallationDescriptor extends ArticleDescriptor {
    public Boolean isInstalled = null;
    public Integer installedVersion = null;
    public String localStorageId = null;
}
