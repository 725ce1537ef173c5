package co.quadano.sdk.pojo;

import java.io.Serializable;

/**
 * The "cardDetail" of a charge or session. It is only passed on, so no field is read.
 */
public class CardDetail implements Serializable {
}
