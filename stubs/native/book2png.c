/* Stand-in for libbook2png, the native reader library (a renderer with DRM) that
 * com.adobe.readerinterface.AdobeJniInterface loads. */
#include <jni.h>
#include <zlib.h>
