/*
 * Reflective property reference for FlapObjectResult.result that reads and writes the field on
 * whatever receiver is passed in.
 */
package flipboard.service

import flipboard.model.FlapObjectResult
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.reflect.KDeclarationContainer

private object FlapClientUploadImage2 : MutablePropertyReference1() {
    override fun get(receiver: Any?): Any? {
        return (receiver as FlapObjectResult<*>).result
    }

    /**
     * The casts fail for a receiver that is not a FlapObjectResult or a value that is neither a
     * String nor null.
     */
    override fun set(receiver: Any?, value: Any?) {
        @Suppress("UNCHECKED_CAST")
        (receiver as FlapObjectResult<String>).result = value as String?
    }

    override fun getOwner(): KDeclarationContainer {
        return FlapObjectResult::class
    }

    override val name: String
        get() = "result"

    override fun getSignature(): String {
        return "getResult()Ljava/lang/String;"
    }
}
