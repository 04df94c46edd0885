package com.adobe.symp15.utils;

import com.adobe.symp15.foliomodel.Dimension;
import com.adobe.symp15.foliomodel.SupportedOrientations;
import com.adobe.symp15.foliomodel.TargetDimension;
import com.adobe.symp15.library.model.LibraryModel;
import com.adobe.symp15.model.Orientation;
import com.adobe.symp15.model.vo.FolioDescriptor;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class RenditionUtils {
    @Inject
    DeviceUtils _deviceUtils;
    @Inject
    FolioDescriptorUtils _folioDescriptorUtils;
    @Inject
    LibraryModel _libraryModel;

    @Inject
    public RenditionUtils () {
    }

    /**
     * This is the entry function of this utility class.
     * Given a list of FolioDescriptors, this function selects only the best rendition for each issue
     * @param folioDescriptors the folios to filter
     * @return list of FolioDescriptors each representing a unique issueId as well as stageId if applicable
     */
    public List<FolioDescriptor> filterFolioByRenditions(List<FolioDescriptor> folioDescriptors) {
        // Keyed by issue id, or issue id plus subpath for stages; HashMap order means the returned
        // list has no defined order.
        final Map<String,FolioDescriptor> resultsFolios = new HashMap<>();
        // Display spaces and orientation are read once so every comparison in this call uses the
        // same values.
        final Dimension portrait = _deviceUtils.getPortraitDisplaySpace();
        final Dimension landscape = _deviceUtils.getLandscapeDisplaySpace();
        final Orientation deviceOrientation = _deviceUtils.getDefaultOrientation();

        //Loop through all given folios
        for (FolioDescriptor folioDesc : folioDescriptors){
            //Determine key, which is equal to issueId for Normal folios, or issueId with _stageId for Stages
            String key = folioDesc.issueId;
            if(_folioDescriptorUtils.isStage(folioDesc)){
                key += "_" + folioDesc.subpath;
            }

            //Take this folioDesc as a new key association or compare to the current association
            FolioDescriptor curFolioDesc = resultsFolios.get(key);
            // The first rendition seen for a key is kept until a later one beats it.
            if(curFolioDesc == null) {
                resultsFolios.put(key, folioDesc); // add the issue if it doesn't exist in the list yet
            } else if (!_folioDescriptorUtils.isViewable(curFolioDesc)) { //Folio not Viewable
                //If the new rendition is viewable, always prefer it
                if (_folioDescriptorUtils.isViewable(folioDesc)) {
                    resultsFolios.put(key, folioDesc);
                }
                //Compare folio and decide which to take
                else {
                    // Reached only when neither the kept rendition nor the new one is viewable;
                    // once a viewable one is kept, later renditions never replace it.
                    int compare = compareFolioRenditions(folioDesc, curFolioDesc, portrait, landscape, deviceOrientation);
                    if(compare > 0) {
                        resultsFolios.put(key,folioDesc);
                    } else if(compare == 0){
                        Date folioCreateDate = folioDesc.date;
                        Date curFolioCreateDate = curFolioDesc.date;
                        if(folioCreateDate != null && curFolioCreateDate == null ||
                                folioCreateDate != null && curFolioCreateDate != null && folioCreateDate.before(curFolioCreateDate)) {
                            resultsFolios.put(key, folioDesc);
                        }
                    }
                }
            }
        }
        // This grabs the list of FolioDescriptors from each key,value pair in resultsFolios and creates an array from these values
        return new ArrayList<FolioDescriptor>(resultsFolios.values());
    }

    /**
     * Computes and returns a folio's resolution in pixels given its target dimension
     *
     * @param folioDescriptor
     * @return folio resolution in pixels
     */
    protected Integer getFolioPixelCount(FolioDescriptor folioDescriptor){
        // Multiplies two ints, so a very large target dimension can overflow; for example 1536 x
        // 2048 gives 3145728.
        TargetDimension d = folioDescriptor.targetDimensions;
        return d.narrowDimension * d.wideDimension;
    }

    /**
     * Whether or not this folio's resolution is at least as large as the display space in each orientation
     *
     * @param folioDescriptor
     * @param portrait portrait display space
     * @param landscape landscape display space
     * @return a map from orientation to int which specifies if a folio match is considered true (1) or false(0)
     */
    protected Map<Orientation, Integer> largerThanDisplaySpace (FolioDescriptor folioDescriptor, Dimension portrait, Dimension landscape){
        //Initialize the results as Map with orientationKey to False (0)
        Map<Orientation, Integer> result = new HashMap<>();
        // Both keys are always present, so callers can unbox the map values without a null check.
        result.put(Orientation.LANDSCAPE, 0);
        result.put(Orientation.PORTRAIT, 0);

        SupportedOrientations jsonOrientation = _folioDescriptorUtils.evaluateSupportedOrientations(folioDescriptor);
        TargetDimension folioTarget = folioDescriptor.targetDimensions;

        //Folio is portrait if the jsonOrientation is unspecified, BOTH, or Portrait_Only
        if (jsonOrientation == null || // JSON does not specify an Orientation
                jsonOrientation == SupportedOrientations.BOTH || // folio orientation is "both"
                jsonOrientation == SupportedOrientations.PORTRAIT_ONLY){ // folio orientation is "portrait_only"
            // Portrait compares the narrow side with the width and the wide side with the height,
            // for example 768x1024 against a 768x1004 space gives 1.
            boolean isLargerThanPortraitFrame = (folioTarget.narrowDimension >= portrait.width) && (folioTarget.wideDimension >= portrait.height);
            if (isLargerThanPortraitFrame){
                result.put(Orientation.PORTRAIT, 1);
            }
        }
        //Folio is landscape if the jsonOrientation is unspecified, BOTH, or Landscape_Only
        if (jsonOrientation == null || // JSON does not specify an Orientation
                jsonOrientation == SupportedOrientations.BOTH || // folio orientation is "both"
                jsonOrientation == SupportedOrientations.LANDSCAPE_ONLY){ // folio orientation is "landscape_only"
            // In landscape the axes swap: the narrow side must reach the height and the wide side
            // the width.
            boolean isLargerThanLandscapeFrame = (folioTarget.narrowDimension >= landscape.height) && (folioTarget.wideDimension >= landscape.width);
            if (isLargerThanLandscapeFrame){
                result.put(Orientation.LANDSCAPE, 1);
            }
        }
        return result;
    }

    /**
     * Given another folioTarget, this function computes the amount of pixels sacrificed (the difference between the frame
     * and the resolution of the content) in order to maintain the fixed aspect ratio or preserve the content quality
     *
     * @param folioDescriptor folio descriptor
     * @param portrait portrait display space
     * @param landscape landscape display space
     * @return a map from device orientation to area of content sacrificed
     */
    protected Map<Orientation, Integer> getFolioLetterBoxArea(FolioDescriptor folioDescriptor, Dimension portrait, Dimension landscape) {
        //Initialize the results as Map with orientationKey set to 'infinity'
        Map<Orientation, Integer> result = new HashMap<>();
        // Orientations the folio does not support keep MAX_VALUE, so they always lose a
        // smaller-area comparison.
        result.put(Orientation.LANDSCAPE, Integer.MAX_VALUE);
        result.put(Orientation.PORTRAIT, Integer.MAX_VALUE);

        SupportedOrientations jsonOrientation = _folioDescriptorUtils.evaluateSupportedOrientations(folioDescriptor);
        TargetDimension folioTarget = folioDescriptor.targetDimensions;

        //Folio is portrait if the jsonOrientation is unspecified, BOTH, or Portrait_Only
        if (jsonOrientation == null || // JSON does not specify an Orientation
                jsonOrientation == SupportedOrientations.BOTH || // folio orientation is "both"
                jsonOrientation == SupportedOrientations.PORTRAIT_ONLY){ // folio orientation is "portrait_only"
            // the width of the content when matching the height of the display space
            int currentPortraitResolutionHeight = (int)((float)portrait.height * folioTarget.narrowDimension / folioTarget.wideDimension);
            //Match the width of the display space instead
            if (currentPortraitResolutionHeight > portrait.width){
                // the height of the content when matching the width of the display space
                int currentResolutionWidth = (int)((float)portrait.width * folioTarget.wideDimension / folioTarget.narrowDimension);
                // net area sacrificed = display width * empty height
                int portraitLetterBoxArea = portrait.width * (portrait.height - currentResolutionWidth);
                result.put(Orientation.PORTRAIT, portraitLetterBoxArea);
            } else {
                // 1004 * (768 - 753) = 15060 pixels of empty columns in the example above.
                int portraitLetterBoxArea = portrait.height * (portrait.width - currentPortraitResolutionHeight);
                result.put(Orientation.PORTRAIT, portraitLetterBoxArea);
            }
        }

        if (jsonOrientation == null || // JSON does not specify an Orientation
                jsonOrientation == SupportedOrientations.BOTH || // folio orientation is "both"
                jsonOrientation == SupportedOrientations.LANDSCAPE_ONLY){ // folio orientation is "landscape_only"
            // Wide over narrow here because in landscape the wide side runs along the display
            // width.
            int currentLandscapeResolutionHeight = (int)((float)landscape.height * folioTarget.wideDimension / folioTarget.narrowDimension);
            //Match the width of the display space instead
            if (currentLandscapeResolutionHeight > landscape.width){
                int currentResolutionWidth = (int)((float)landscape.width * folioTarget.narrowDimension / folioTarget.wideDimension);
                int landscapeLetterBoxArea = landscape.width * (landscape.height - currentResolutionWidth);
                result.put(Orientation.LANDSCAPE, landscapeLetterBoxArea);
            } else {
                int landscapeLetterBoxArea = landscape.height * (landscape.width - currentLandscapeResolutionHeight);
                result.put(Orientation.LANDSCAPE, landscapeLetterBoxArea);
            }
        }
        return result;
    }

    /**
     * Takes the FolioDescriptor and compares its resolution with the display space in both orientations.
     *
     * @param folioDescriptor folio descriptor
     * @param portrait portrait display space
     * @param landscape landscape display space
     * @param deviceOrientation current device orientation
     * @return folio resolution match in orientation map, for a specific orientation
     * 2 if the folio resolution matches the display space and the device is in that orientation
     * 1 if the folio resolution matches the display space and the device is in the other orientation
     * 0 if the folio resolution does not match the display space
     */
    protected Map<Orientation, Integer> matchDisplaySpace(FolioDescriptor folioDescriptor, Dimension portrait, Dimension landscape, Orientation deviceOrientation) {
        //Initialize the results as Map with orientationKey to False (0)
        Map<Orientation, Integer> result = new HashMap<>();
        // Unsupported orientations stay at 0, so each orientation adds 0, 1 or 2 and the sum
        // ranges from 0 to 4.
        result.put(Orientation.LANDSCAPE, 0);
        result.put(Orientation.PORTRAIT, 0);

        SupportedOrientations orientation = _folioDescriptorUtils.evaluateSupportedOrientations(folioDescriptor);
        TargetDimension target = folioDescriptor.targetDimensions;

        //Folio is portrait if the orientation is unspecified, BOTH, or Portrait_Only
        if (orientation == null || // JSON does not specify an Orientation
                orientation == SupportedOrientations.BOTH || // folio orientation is "both"
                orientation == SupportedOrientations.PORTRAIT_ONLY){ // folio orientation is "portrait_only"
            boolean isPerfectMatch = (target.narrowDimension == portrait.width) && (target.wideDimension == portrait.height);
            if (isPerfectMatch) {
                // An exact match in the device's current orientation counts double.
                result.put(Orientation.PORTRAIT, (deviceOrientation == Orientation.PORTRAIT) ? 2 : 1);
            }
        }

        //Folio is landscape if the orientation is unspecified, BOTH, or Landscape_Only
        if (orientation == null || // JSON does not specify an Orientation
                orientation == SupportedOrientations.BOTH || // folio orientation is "both"
                orientation == SupportedOrientations.LANDSCAPE_ONLY){ // folio orientation is "landscape_only"
            boolean isPerfectMatch = (target.narrowDimension == landscape.height) && (target.wideDimension == landscape.width);
            if (isPerfectMatch) {
                result.put(Orientation.LANDSCAPE, (deviceOrientation == Orientation.LANDSCAPE) ? 2 : 1);
            }
        }
        return result;
    }

    /**
     * Takes the FolioDescriptor and compares its resolution with the display space in both orientations.
     * If the folio is different, it decides which folio to take.
     *
     * @param folioDescriptor a folio
     * @param otherFolioDescriptor other folio from the same issue
     * @param portrait portrait display space
     * @param landscape landscape display space
     * @param deviceOrientation device orientation
     * @return integer is positive to take folioDesc, 0 when neutral, and negative to take otherFolioDesc
     */
    protected int compareFolioRenditions(FolioDescriptor folioDescriptor, FolioDescriptor otherFolioDescriptor,
                                         Dimension portrait, Dimension landscape, Orientation deviceOrientation){
        Map<Orientation, Integer> folioMatch = matchDisplaySpace(folioDescriptor, portrait, landscape, deviceOrientation);
        // Safe to unbox because matchDisplaySpace always puts both keys.
        Integer folioScore = folioMatch.get(Orientation.PORTRAIT) + folioMatch.get(Orientation.LANDSCAPE);
        Map<Orientation, Integer> otherFolioMatch = matchDisplaySpace(otherFolioDescriptor, portrait, landscape, deviceOrientation);
        Integer otherFolioScore = otherFolioMatch.get(Orientation.PORTRAIT) + otherFolioMatch.get(Orientation.LANDSCAPE);

        //Case 1 - match one of the orientations exactly where 2 is better than 1
        if(folioScore > 0 || otherFolioScore > 0) {
            return folioScore.compareTo(otherFolioScore);
        } else {
            Map<Orientation, Integer> folioLarger = largerThanDisplaySpace(folioDescriptor, portrait, landscape);
            Integer folioResolutionLarger = folioLarger.get(Orientation.PORTRAIT) + folioLarger.get(Orientation.LANDSCAPE);
            Map<Orientation, Integer> otherFolioLarger = largerThanDisplaySpace(otherFolioDescriptor, portrait, landscape);
            Integer otherFolioResolutionLarger = otherFolioLarger.get(Orientation.PORTRAIT) + otherFolioLarger.get(Orientation.LANDSCAPE);

            //Case 2 - neither matches exactly and at least one of them is not larger than the display space
            if(folioResolutionLarger*otherFolioResolutionLarger == 0 ) {
                // The count of orientations covered wins first; only when equal does the raw pixel
                // count decide.
                return (folioResolutionLarger != otherFolioResolutionLarger) ?
                        folioResolutionLarger.compareTo(otherFolioResolutionLarger) : //ensure the larger resolution match takes priority
                        getFolioPixelCount(folioDescriptor).compareTo(getFolioPixelCount(otherFolioDescriptor)); //the same resolution match status, choose the high res folio
            } else {
                //Case 3 - neither matches exactly but both are larger than the display space, therefore the smaller letterbox area is better
                Map<Orientation, Integer> notCoveredAreasFolioDesc = getFolioLetterBoxArea(folioDescriptor, portrait, landscape);
                Map<Orientation, Integer> notCoveredAreasOtherFolioDesc = getFolioLetterBoxArea(otherFolioDescriptor, portrait, landscape);
                // Negated because less empty area is better; the current device orientation is
                // compared first.
                int score = -(notCoveredAreasFolioDesc.get(deviceOrientation).compareTo(notCoveredAreasOtherFolioDesc.get(deviceOrientation)));
                if(score == 0) {
                    // Any orientation other than PORTRAIT is treated as portrait's opposite.
                    Orientation oppositeOrientation = (deviceOrientation == Orientation.PORTRAIT) ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
                    return -(notCoveredAreasFolioDesc.get(oppositeOrientation).compareTo(notCoveredAreasOtherFolioDesc.get(oppositeOrientation)));
                } else {
                    return score;
                }
            }
        }
    }
}
