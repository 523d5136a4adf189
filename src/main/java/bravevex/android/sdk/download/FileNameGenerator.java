/*
 * Builds a file name from a subclass's base name plus an optional extension; a null or empty
 * extension adds nothing.
 */
package bravevex.android.sdk.download;

public abstract class FileNameGenerator {

	public String getExtension(String url) {
		return null;
	}

	public abstract String getBaseName(String url);

	public String generateName(String url) {
		String baseName = getBaseName(url);

		String extension = getExtension(url);
		if (extension != null && !"".equals(extension)) {
			// A dot is added only when the extension has none, so "mp3" and ".mp3" both yield
			// base.mp3. An extension with a dot anywhere is appended as is.
			if (extension.indexOf('.') < 0) {
				baseName += "." + extension;
			} else {
				baseName += extension;
			}
		}
		return baseName;
	}
}
