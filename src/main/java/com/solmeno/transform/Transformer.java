package com.solmeno.transform;

import com.solmeno.transform.util.mime.MimeType;

public interface Transformer
{

    /**
     * Returns the minimum supported version for
     * this transformer.
     * @return  The minimum supported version.
     */
    Version getMinimumSupportedVersion();

    /**
     * Upper bound of the versions this transformer supports.
     */
    Version getMaximumSupportedVersion();

    /**
     * Returns the MimeType used to identify
     * the type.
     *
     * @return  The MimeType.
     */
    MimeType getMimeType();

}
