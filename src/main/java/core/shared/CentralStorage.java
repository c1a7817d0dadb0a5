/*
 * Declares two String-returning operations: caching a local file under a namespace, and URL
 * lookup.
 */
package core.shared;

import java.io.File;

public interface CentralStorage 
{
	public String cacheLocalFile(File localFile, String cacheNamespace);
	public String getCachedURL(String idOrPath);
}
