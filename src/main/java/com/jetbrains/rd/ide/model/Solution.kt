package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.ViewableMap
import com.jetbrains.rd.util.string.RName

data class RdProjectId(val value: String)

// An opened project of the client
class Solution : RdBindableBase()

/**
 * Root ext of the protocol holding the solutions by id. Once bound, each solution in the map is
 * bound at <location>.solutions[<id>] until it leaves the map.
 */
class SolutionModel : RdExtBase() {
  val solutions = ViewableMap<String, Solution>()

  override fun bind(lifetime: Lifetime, protocol: IProtocol, location: RName) {
    super.bind(lifetime, protocol, location)
    // For a location "root", solutions sit under "root.solutions", and solution "a" at
    // "root.solutions[a]".
    val solutionsLocation = location.sub("solutions", ".")
    // Each solution is bound for as long as it stays in the map and lifetime is alive.
    solutions.view(lifetime) { lt, (id, solution) -> solution.bind(lt, protocol, solutionsLocation.sub("[$id]", "")) }
  }

  companion object {
    /**
     * The parameters are ignored; the model comes back unbound.
     */
    @Suppress("UNUSED_PARAMETER")
    @JvmStatic
    fun internalCreateModel(lifetime: Lifetime, protocol: IProtocol) = SolutionModel()
  }
}
