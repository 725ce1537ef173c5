package co.quadano.sdk.pojo;

/**
 * The reply to "data/{id}/rating". Only its presence is checked, so no field is read.
 */
public class RatingResponseObject {
}
