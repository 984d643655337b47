package kr.co.sysavan.pinkfongid.membership.domain

import com.google.gson.reflect.TypeToken
import kr.co.sysavan.pinkfongid.membership.Config
import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.data.ProductPage
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.source.remote.Api

/**
 * The product pages, with the purchases and restores that they start.
 */
class ProductUseCase(val membershipUseCase: MembershipUseCase) {

    /** The kind of product that the configured server's page lists. */
    val productClass: Class<out Product>
        get() = if (MembershipManager.config.productServer is Config.Server.Pinkfongtv) Product.Ptv::class.java
        else Product.Interactive::class.java

    /** The page of the configured server; userGroup picks the page's variant. */
    suspend fun getProductPage(userGroup: String?): Result<ProductPage<Product>> {
        val query = userGroup?.let { "?user_group=" + java.net.URLEncoder.encode(it, "UTF-8") }.orEmpty()
        return Api.get(MembershipManager.config.productServer.pagePath + query,
            TypeToken.getParameterized(ProductPage::class.java, productClass).type)
    }
}
