/*
 * Handles an element whose name attribute is AUTOTAGPROFILE by appending its val to the importer's
 * autoTagParts and running applyAutoTag at once. Any exception from that call is rethrown as a
 * WordMLException with the importer's element path and depth.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader;
import net.evsavo.format.wordml.WordMLException;

class AutoTagProfileHandler extends OfficeMLHandler {
    // used for PPTX autotagging - the profile is applied as soon as it is read
    @Override
    public void onStartTag(PptxImporter importer, String qName, OfficeMLReader.OfficeMLAttributes attributes)
        throws WordMLException {

        String name = attributes.getAttribute("name");
        if (name == null || name.length() == 0)
            return;

        if (!name.equals("AUTOTAGPROFILE"))
            return;

        String profileName = attributes.getAttribute("val");
        if (profileName == null || profileName.length() == 0)
            return;

        // The name is added before applyAutoTag, so that call already sees this profile.
        importer.autoTagParts.add(profileName);
        try {
            importer.applyAutoTag();
        }
        catch (Exception e) {
            throw new WordMLException(e, 2, importer.getElementPath(),
                importer.depth);
        }
    }

}
