package com.dorvavo.magclonerreader.datamodel.oblenex;

import com.dorvavo.magclonerreader.datamodel.v5.BaseJsonResponse;

/**
 * Reply of getpmpromotions; nothing reads its value.
 */
public class GetPromotions extends BaseJsonResponse {
}
