// Stand-in for the Meta Spatial SDK (core): queries over the current data model.
package com.meta.spatial.core

/**
 * `Query.where { has(A.id, B.id) and changed(A.id) }.eval()`: has = holds every listed component,
 * changed = one of the listed components changed last frame (see [DataModel.reset]).
 */
class Query private constructor(private val clause: QueryClause) {
  /** The matching entities, ordered by id. */
  fun eval(): Sequence<Entity> {
    val dm = EntityContext.getDataModel() ?: return emptySequence()
    return clause.ids(dm).sorted().map { Entity(dm, it) }.asSequence()
  }

  companion object {
    fun where(build: QueryBuilder.() -> QueryClause): Query = Query(QueryBuilder.build())
  }
}

class QueryClause internal constructor(internal val ids: (DataModel) -> Set<Long>) {
  infix fun and(other: QueryClause) = QueryClause { ids(it) intersect other.ids(it) }

  infix fun or(other: QueryClause) = QueryClause { ids(it) union other.ids(it) }
}

object QueryBuilder {
  fun has(vararg typeIds: Int) = QueryClause { dm ->
    typeIds.map { dm.entitiesWith(it) }.reduceOrNull { a, b -> a intersect b } ?: emptySet()
  }

  fun changed(vararg typeIds: Int) = QueryClause { dm ->
    typeIds.flatMapTo(LinkedHashSet()) { t -> dm.changedThisFrame(t).filter { dm.hasKey(it, t) } }
  }
}
