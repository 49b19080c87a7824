// Stand-in for the device's Android keystore, which Robolectric lacks: a provider named
// "AndroidKeyStore" with BouncyCastle's in-memory key store and a JDK AES key generator.
package fi.mivalix.caller

import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.spec.AlgorithmParameterSpec
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi

object AndroidKeyStore : Provider("AndroidKeyStore", "1.0", "stand-in") {
    init {
        put("KeyStore.AndroidKeyStore", "org.bouncycastle.jcajce.provider.keystore.bc.BcKeyStoreSpi\$Std")
        put("KeyGenerator.AES", AesGenerator::class.java.name)
    }

    fun install() {
        if (Security.getProvider(name) == null) Security.addProvider(this)
    }

    class AesGenerator : KeyGeneratorSpi() {
        override fun engineInit(random: SecureRandom?) {}
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {}
        override fun engineInit(keysize: Int, random: SecureRandom?) {}
        override fun engineGenerateKey() = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
    }
}
