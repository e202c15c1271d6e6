package unnamed;

import java.net.URL;

/**
 * Identifies an image by its URL and transformation: the key of the memory cache and of equal
 * image requests.
 */
public class ImageKey {

	public final ImageTransformation transformation;
	public final URL url;

	public ImageKey(ImageTransformation transformation, URL url) {
		this.transformation = transformation;
		this.url = url;
	}

	@Override
	public int hashCode() {
		int hash = HashUtils.HASH_SEED;
		hash = HashUtils.hash(hash, transformation);
		hash = HashUtils.hash(hash, url);
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ImageKey)) {
			return false;
		}
		ImageKey other = (ImageKey) obj;
		return (transformation == null ? other.transformation == null : transformation.equals(other.transformation))
				&& (url == null ? other.url == null : url.equals(other.url));
	}
}
