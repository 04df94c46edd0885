/*
 * Adds an installed flag, installed version and local storage id to a section descriptor, in the
 * same shape as the article and folio installation classes.
 */
package com.adobe.symp15.model.vo;

public class SectionInstallationDescriptor extends SectionDescriptor {
    public Boolean isInstalled = null;
    public Integer installedVersion = null;
    public String localStorageId = null;
}
