/*
 * Lists the JSON key names whose values the redactor masks; each key gets both a nested-object
 * pass and a plain-value pass.
 */
package redaction

object SensitiveKeys {
    /**
     * Names are matched exactly as written and case-sensitively, including hyphenated ones such as
     * e-mail and X-fstr.
     */
    val keys = arrayOf(
        "lat",
        "latitude",
        "lon",
        "longitude",
        "cardNumber",
        "city",
        "complement",
        "country",
        "country_code",
        "countryCode",
        "cpf",
        "creditCardHolderName",
        "creditCardNumber",
        "cvv",
        "document",
        "e-mail",
        "email",
        "employee_email",
        "establishment",
        "expireDate",
        "facebookId",
        "signature",
        "token",
        "custom",
        "access_token",
        "area_code",
        "areaCode",
        "bin",
        "token",
        "X-fstr"
    )
}
