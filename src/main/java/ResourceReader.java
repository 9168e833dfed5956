/**
 * Loads resource bytes by id; an id whose masked type bits equal 0x06000000 and whose middle byte
 * is 0 is built from an image and a palette listed in ResourceCache.resourceIds.
 */
public final class ResourceReader {

	public static byte[] readResource(int id) {
		// indexed image: combine the image with its palette
		if ((id & 0x1f000000) == 0x06000000) {
			int src = id & 0x7fff;
			if ((id & 0xff0000) == 0) {
				int imageId = ResourceCache.resourceIds[src];
				int paletteId = ResourceCache.resourceIds[src + 2];
				byte[] image = readResource(imageId);
				byte[] pal = ResourceCache.loadBytes(paletteId);
				// Without a palette the raw image is returned.
				if (pal == null)
					return image;
				return ByteUtil.combine(image, pal);
			}
		}
		return ResourceCache.loadBytes(id);
	}
}
