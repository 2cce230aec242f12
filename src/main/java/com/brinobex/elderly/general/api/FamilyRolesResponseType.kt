/*
 * Gson type token that carries the family roles response type for parsing.
 */
package com.brinobex.elderly.general.api

import com.google.gson.reflect.TypeToken

class FamilyRolesResponseType : TypeToken<ElderV7FamilyRolesResponse>()
