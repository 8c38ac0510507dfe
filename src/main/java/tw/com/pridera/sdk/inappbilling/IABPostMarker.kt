/*
 * Holds the parameter sets for several posts. Each is a data class whose fields are fixed at
 * construction. Its private Sign is an MD5 digest of those fields joined in declaration order,
 * with key and TimeStamp last. The digest is computed once per instance.
 */
package tw.com.pridera.sdk.inappbilling

import tw.com.pridera.sdk.utility.coding.MD5

/*
IAB post參數String接取
 */
class IABPostMarker{
    /**
     * CarrierID enters the concatenation as its decimal text, so a value of 5 contributes the
     * character 5.
     */
    data class GetTradeID constructor(val JBSN:String, val GameOrderID:String,
                                      val CarrierID:Int, val ProductID:String,
                                      val TargetServer:String, val TargetRole:String,
                                      val Payload:String, val Game:String,val key:String,
                                      val TimeStamp:String){
        // MD5 over all fields in order
        private val Sign = MD5.toString(JBSN+GameOrderID+CarrierID+ProductID+TargetServer+TargetRole+Payload+Game+key+TimeStamp)
    }

    data class AndroidIABRV constructor(val TradeID:String, val GameOrderID:String,val PurchaseInfo:String,
                                        val Signature:String, val Game:String, val key:String ,val TimeStamp:String){
        /**
         * Sign is a body property, so the generated equals, hashCode, toString and copy ignore it.
         * Copying with a new TimeStamp recomputes it.
         */
        private val Sign = MD5.toString(TradeID+GameOrderID+PurchaseInfo+Signature+Game+key+TimeStamp)
    }

    data class AndroidConsume constructor(val PurchaseInfo:String, val Signature:String, val Game:String, val key:String,
                                          val TimeStamp:String){
        private val Sign = MD5.toString(PurchaseInfo+Signature+Game+key+TimeStamp)
    }

    data class AndroidPromoCode constructor(val JBSN:String,val TargetServer:String, val TargetRole:String, val PurchaseInfo:String,
                                            val Signature:String,val Game:String, val key:String,val TimeStamp:String){
        /**
         * The digest input starts with JBSN and the target fields, then follows the same
         * PurchaseInfo, Signature, Game, key, TimeStamp order as AndroidConsume.
         */
        private val Sign = MD5.toString(JBSN+TargetServer+TargetRole+PurchaseInfo+Signature+Game+key+TimeStamp)
    }
}
