/*
 * Private suspend wrapper that awaits model.loadServerContributions() and returns its result.
 */
package com.zentato.poueni.ui.map

private suspend fun loadContributions(model: MapViewModel) = model.loadServerContributions()
