package com.dorvavo.magclonerreader.datamodel.oblenex;

import com.dorvavo.magclonerreader.datamodel.v5.BaseJsonResponse;

/**
 * Reply of getmagoftheday; nothing reads its value.
 */
public class GetMagazine extends BaseJsonResponse {
}
