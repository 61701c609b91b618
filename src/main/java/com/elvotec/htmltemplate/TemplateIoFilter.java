package com.elvotec.htmltemplate;

import java.io.IOException;
import java.io.InputStream;

/**
 * Class used by Template to filter input after it's read in, but
 * before it gets to the template parser.
 */
public interface TemplateIoFilter {
	/**
	 * Receives the raw template stream and returns the stream the parser reads instead.
	 */
	InputStream getFilteredStream(InputStream is) throws IOException;
}
