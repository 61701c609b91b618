package com.elvotec.htmltemplate;

/**
 * An interface for transformations of the template bodytext.
 */
public interface TemplateTextFilter {

	/**
	 * Transform the specified template bodytext and return the new bodytext.
	 * 
	 * @param str Template bodytext
	 * @return Modified template contents
	 */
	public String transform(String str);
}
