package net.evsavo.format.pptx;

import java.util.regex.Pattern;

import net.evsavo.document.element.ElementLink;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.format.Relationship;
import net.evsavo.format.wordml.WordMLException;

/**
 * Handler for a hyperlink element.
 */
class HyperlinkHandler extends ElementHandler {

	@Override
	public void startElement(PptxOutputBuilder2 output2, String  ns, net.evsavo.format.OpenXmlFormat.XmlAttributeMap attr) throws WordMLException {

		// get the relationship targeted by this link
		Relationship link = output2.currentSlide.getRelationships().getById(attr.get("r:id"));
		// An unknown r:id leaves both currentLink and the tag state unchanged.
		if (link == null) {
			// no relationship was found for the link, so ignore it
			return;
		}

		ElementLink element = new ElementLink(link.getTarget(), 0);
		if (element == null) {
			return;
		}

		if (element.getTarget().startsWith("wrdp://")) {
			// update the error state of the current run
			if (output2.errorState == -1) {
				// Only a state of -1, set by an err="1" run, is moved to 2.
				output2.errorState = 2;
			}
			String url = EvsavoWrapper.replace(element.getTarget(), "wrdp://", "");
			url = EvsavoWrapper.decodeURLforPPT(url);
			// Keeps text up to and including the last '>'; with no '>' the result is empty.
			url = url.substring(0, url.lastIndexOf('>') + 1);

			// tags that select a local PDF file are rejected
			Pattern pdfStartPattern = Pattern.compile(".*select=[\"'][a-zA-Z]:\\\\.*.pdf[\"'].*");

			if (url != null && pdfStartPattern.matcher(url).matches()) {
				// For example, select="C:\x.pdf" inside the tag matches and aborts the read.
				throw new WordMLException(2, "Importing PDF is not supported for PPTX.", 1);
			}

			// this link contains a tag, so remember its text
			output2.directiveText = url;
			output2.inDirective = true;
		}
		else {
			// set the link to the current element
			output2.currentLink = element;
		}
	}

}
