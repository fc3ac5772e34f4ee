/*
 * A skill item built from the shared attributes and its skill type, adding no members.
 */
package ixlavik.fitting

import eve.data.Attributes
import eve.data.SkillType

internal class Skill(attributes: Attributes, type: SkillType) : EveItem<SkillType>(attributes, type)
