/*
 * Hands out one shared MembershipUseCase, built lazily from the application context under a lock
 * so that concurrent first calls build only one, and builds a new ProductUseCase around it on each
 * request.
 */
package kr.co.sysavan.pinkfongid.membership.injection

import android.content.Context
import kr.co.sysavan.pinkfongid.membership.domain.MembershipUseCase
import kr.co.sysavan.pinkfongid.membership.domain.ProductUseCase

object Injector {
    private var membershipUseCase: MembershipUseCase? = null

    @Synchronized
    fun provideMembershipUseCase(context: Context): MembershipUseCase =
        membershipUseCase ?: MembershipUseCase(context.applicationContext).also { membershipUseCase = it }

    fun provideProductUseCase(context: Context): ProductUseCase = ProductUseCase(provideMembershipUseCase(context))
}
