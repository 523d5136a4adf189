/*
 * Names a cached file by the decimal hashCode of its key, which can be negative.
 */
package bravevex.android.sdk.download;

public class DefaultFileNameGenerator extends FileNameGenerator {
	@Override
	public String getBaseName(String url) {
		return String.valueOf(url.hashCode());
	}
}
