/*
 * Folio descriptor plus local installation state, with separate lists of installation descriptors
 * for its articles and sections.
 */
package com.adobe.symp15.model.vo;

import java.util.ArrayList;
import java.util.List;

/*
 * A folio descriptor together with its local installation state.
 */
public class FolioInstallationDescriptor extends FolioDescriptor {
    /*
     * Document properties
     */
    public Boolean isInstalled = null;
    public Integer installedVersion = null;
    public String localStorageId = null;
    /**
     * These lists start empty and are distinct from the inherited articleDescriptors and
     * sectionDescriptors; nothing in this class keeps the two pairs in step.
     */
    public List<ArticleInstallationDescriptor> articleInstallationDescriptors = new ArrayList<ArticleInstallationDescriptor>();
    public List<SectionInstallationDescriptor> sectionInstallationDescriptors = new ArrayList<SectionInstallationDescriptor>();
}
