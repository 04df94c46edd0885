/*
 * Serializable holder for a folio descriptor's values: identity, format and viewer versions,
 * orientation and binding, dates, pricing and entitlement fields, and the lists of article and
 * section descriptors it contains. Fields are public and set directly. Reference fields start as
 * null so missing values can be told apart, while updateOnly is a primitive defaulting to false.
 */
package com.adobe.symp15.model.vo;

import com.adobe.symp15.foliomodel.SupportedOrientations;
import com.adobe.symp15.foliomodel.TargetDimension;
import com.adobe.symp15.model.DistributionState;
import com.adobe.symp15.utils.Version;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/*
 * Stores the known values of a dps folio descriptor.
 */
public class FolioDescriptor implements Serializable {
    /*
     * Document properties
     */
    public boolean updateOnly = false;
    public String id = null;
    public Version formatVersion = null;
    public Version targetViewerVersion = null;
    public SupportedOrientations orientation = null;
    public Boolean isRightBinding = null;
    public TargetDimension targetDimensions = null;
    public Date date = null;
    public Date lastUpdated = null;
    public File root = null;
    /**
     * Both lists start empty rather than null, so callers can add to them or iterate them without
     * a null check.
     */
    public List<ArticleDescriptor> articleDescriptors = new ArrayList<ArticleDescriptor>();
    public List<SectionDescriptor> sectionDescriptors = new ArrayList<SectionDescriptor>();
    /**
     * downloadSize has no initializer but, being a Long, still starts as null; entitlementType and
     * the two subscriber fields likewise start as null.
     */
    public Long downloadSize;
    public String magazineTitle = null;
    public String folioNumber = null;
    public String description = null;
    public String storeDescription = null;
    public String issueTitle = null;
    public String subpath = null;
    public String filter = null;
    public Date coverDate = null;
    public String productId = null;
    public Boolean isFree = null;
    public Integer serverVersion = null;
    public Boolean hasSections = null;
    public DistributionState distributionState = null;

    /**
     * Preview versions are tracked per orientation, separately from serverVersion.
     */
    public Integer landscapePreviewVersion = null;
    public Integer portraitPreviewVersion = null;

    public String issueId = null;
    public String price = null;
    public String priceAmountMicros = null;
    public String priceCurrencyCode = null;

    public String entitlementType;
    public String subscriberId;
    public String subscriberType;
}
