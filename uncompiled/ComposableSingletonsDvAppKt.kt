/*
 * Holds one long-lived composable lambda per field, so code in the module can hand the same
 * content block to a composable on every recomposition instead of building a new one. Each field
 * wraps a block object with composableLambdaInstance, passing a literal key and a tracked flag of
 * false, and then casts the result to the function type its callers invoke. Three receiver shapes
 * appear: none, RowScope and LazyGridItemScope. The fields share no mutable state. All of them are
 * created together, in declaration order, when the object is first touched, and they are only read
 * after that.
 */
package se.lornefen.darthvader

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared composable lambda instances, each registered under a fixed key.
internal object `ComposableSingletons$DvAppKt` {
  /**
   * Assigned first, because the properties of a Kotlin object are set top to bottom in its class
   * initializer, which runs once on first access. A call passes the current Composer and an Int of
   * change flags. The wrapper then opens a restart group under key 926928072 and runs block $1.
   * Here the suffix equals the field number, but that does not hold for most fields.
   */
  internal val lambda_1: (Composer, Int) -> Unit =
      composableLambdaInstance(926928072, false,
      `ComposableSingletons$DvAppKt$1`) as (Composer, Int) -> Unit

  /**
   * RowScope is the receiver, so this block can only be called where a row-style layout supplies
   * that scope. The suffix 112 follows a fixed rule: sort every field name as text and number the
   * block by its position. That order runs lambda_1, lambda_10, lambda_100 to lambda_109,
   * lambda_11, and so on. The names beginning with 1 fill 111 slots (1 + 10 × 11), so lambda_2
   * lands at 112.
   */
  internal val lambda_2: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(398298518, false,
      `ComposableSingletons$DvAppKt$112`) as (RowScope, Composer, Int) -> Unit

  /**
   * The same rule, worked again. After lambda_2 at 112, the names starting with 2 take slots 113
   * to 184. lambda_20 to lambda_25 each bring ten three-digit followers, lambda_26 brings only 260
   * and 261, and lambda_27 to lambda_29 stand alone. So lambda_3 gets 185, and editing its content
   * means opening $185, not $3.
   */
  internal val lambda_3: (Composer, Int) -> Unit =
      composableLambdaInstance(-515995914, false,
      `ComposableSingletons$DvAppKt$185`) as (Composer, Int) -> Unit

  /**
   * Names lambda_30 to lambda_39 have no three-digit followers, because the fields stop at
   * lambda_261. They fill slots 186 to 195 after lambda_3, which puts lambda_4 at 196.
   */
  internal val lambda_4: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(737889700, false,
      `ComposableSingletons$DvAppKt$196`) as (RowScope, Composer, Int) -> Unit

  /**
   * Slot 207 is 196, plus one for lambda_4 itself, plus ten for lambda_40 to lambda_49. The same
   * step of eleven gives lambda_6 218, lambda_7 229 and lambda_8 240. A RowScope receiver lets the
   * block apply row-only modifiers such as weight and vertical align to its children.
   */
  internal val lambda_5: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(1718640482, false,
      `ComposableSingletons$DvAppKt$207`) as (RowScope, Composer, Int) -> Unit

  /**
   * The false argument is the tracked flag. An untracked lambda records no recompose scopes when
   * it is read, so replacing its block later would not invalidate the composables that called it.
   * Each block here is fixed once, at creation, which is the case this flag fits.
   */
  internal val lambda_6: (Composer, Int) -> Unit =
      composableLambdaInstance(-27226307, false,
      `ComposableSingletons$DvAppKt$218`) as (Composer, Int) -> Unit

  /**
   * The cast is needed because composableLambdaInstance returns a ComposableLambda, which
   * implements function interfaces of several arities. Generic parameter types are erased, so at
   * run time the cast checks only that the object is a two-argument function. Keeping the declared
   * shape in step with how the block object is written is therefore left to the code, not to the
   * cast.
   */
  internal val lambda_7: (Composer, Int) -> Unit =
      composableLambdaInstance(-1724697223, false,
      `ComposableSingletons$DvAppKt$229`) as (Composer, Int) -> Unit

  /**
   * As a val on an object, this field returns the identical instance on every read. When it is
   * passed as a content argument, Compose compares the old and new arguments, finds the same
   * reference, and may skip re-running the receiving composable for that parameter.
   */
  internal val lambda_8: (Composer, Int) -> Unit =
      composableLambdaInstance(-1684334564, false,
      `ComposableSingletons$DvAppKt$240`) as (Composer, Int) -> Unit

  /**
   * Slot 251 is 240 for lambda_8 plus eleven, and it ends the one-digit series. lambda_90 to
   * lambda_99 follow at 252 to 261, which is why lambda_99 carries the largest suffix of all.
   */
  internal val lambda_9: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(1217103038, false,
      `ComposableSingletons$DvAppKt$251`) as (RowScope, Composer, Int) -> Unit

  /**
   * Second in text order after lambda_1, so its block is $2 even though it is the tenth field. The
   * key and the suffix are independent. The key becomes the restart group key on every call, while
   * the suffix only names the block object that is wrapped.
   */
  internal val lambda_10: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(-1732370436, false,
      `ComposableSingletons$DvAppKt$2`) as (RowScope, Composer, Int) -> Unit

  /**
   * Slot 13 comes from lambda_10 at 2, followed by its ten children lambda_100 to lambda_109 at 3
   * to 12. Stepping by eleven, the same arithmetic carries lambda_12 to 24, lambda_13 to 35 and
   * lambda_14 to 46.
   */
  internal val lambda_11: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(1775902218, false,
      `ComposableSingletons$DvAppKt$13`) as (RowScope, Composer, Int) -> Unit

  internal val lambda_12: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(1189625996, false,
      `ComposableSingletons$DvAppKt$24`) as (RowScope, Composer, Int) -> Unit

  internal val lambda_13: (Composer, Int) -> Unit =
      composableLambdaInstance(2020778833, false,
      `ComposableSingletons$DvAppKt$35`) as (Composer, Int) -> Unit

  internal val lambda_14: (Composer, Int) -> Unit =
      composableLambdaInstance(355569045, false,
      `ComposableSingletons$DvAppKt$46`) as (Composer, Int) -> Unit

  internal val lambda_15: (Composer, Int) -> Unit =
      composableLambdaInstance(-419842926, false,
      `ComposableSingletons$DvAppKt$57`) as (Composer, Int) -> Unit

  internal val lambda_16: (Composer, Int) -> Unit =
      composableLambdaInstance(2081415715, false,
      `ComposableSingletons$DvAppKt$68`) as (Composer, Int) -> Unit

  internal val lambda_17: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(1560803725, false,
      `ComposableSingletons$DvAppKt$79`) as (RowScope, Composer, Int) -> Unit

  internal val lambda_18: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(1863382052, false,
      `ComposableSingletons$DvAppKt$90`) as (RowScope, Composer, Int) -> Unit

  internal val lambda_19: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(-836666805, false,
      `ComposableSingletons$DvAppKt$101`) as (RowScope, Composer, Int) -> Unit

  /**
   * lambda_20 comes right after lambda_2 in text order, at 113. Its ten children lambda_200 to
   * lambda_209 follow at 114 to 123, so lambda_21 starts the next group.
   */
  internal val lambda_20: (Composer, Int) -> Unit =
      composableLambdaInstance(973900129, false,
      `ComposableSingletons$DvAppKt$113`) as (Composer, Int) -> Unit

  /**
   * One of only two fields, with lambda_22, whose receiver is LazyGridItemScope. Such a block can
   * run only as the content of a lazy grid item, where that scope is supplied. Its slot, 124,
   * comes directly after lambda_209 at 123.
   */
  internal val lambda_21: (LazyGridItemScope, Composer, Int) -> Unit =
      composableLambdaInstance(366506781, false,
      `ComposableSingletons$DvAppKt$124`) as (LazyGridItemScope, Composer, Int) -> Unit

  /**
   * Slot 135 is eleven past lambda_21, with lambda_210 to lambda_219 lying between them. Changing
   * this receiver type to RowScope would still pass the cast at run time, because only arity is
   * checked. The block object and every call site therefore have to change together.
   */
  internal val lambda_22: (LazyGridItemScope, Composer, Int) -> Unit =
      composableLambdaInstance(1881060614, false,
      `ComposableSingletons$DvAppKt$135`) as (LazyGridItemScope, Composer, Int) -> Unit

  /**
   * Written on two lines instead of three. Apart from layout, it is built exactly like its
   * neighbours. Its slot, 146, follows lambda_229 at 145.
   */
  internal val lambda_23: (Composer, Int) -> Unit =
      composableLambdaInstance(-810204202, false, `ComposableSingletons$DvAppKt$146`) as (Composer, Int) -> Unit

  /**
   * Slot 157 is lambda_23 at 146 plus one for itself plus ten for lambda_230 to lambda_239. It has
   * no receiver, so callers supply only the Composer and the flags.
   */
  internal val lambda_24: (Composer, Int) -> Unit =
      composableLambdaInstance(534059343, false, `ComposableSingletons$DvAppKt$157`) as (Composer, Int) -> Unit

  internal val lambda_25: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(2016444747, false,
      `ComposableSingletons$DvAppKt$168`) as (RowScope, Composer, Int) -> Unit

  /**
   * Only two three-digit names, lambda_260 and lambda_261, begin with 26. This field sits at 179,
   * they follow at 180 and 181, and the step to lambda_27 shrinks from eleven to three.
   */
  internal val lambda_26: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(-1559073676, false,
      `ComposableSingletons$DvAppKt$179`) as (RowScope, Composer, Int) -> Unit

  /**
   * No three-digit fields start with 27, 28 or 29. These three fields therefore take the
   * consecutive slots 182, 183 and 184, just before lambda_3 at 185.
   */
  internal val lambda_27: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(556284120, false,
      `ComposableSingletons$DvAppKt$182`) as (RowScope, Composer, Int) -> Unit

  internal val lambda_28: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(1515506881, false,
      `ComposableSingletons$DvAppKt$183`) as (RowScope, Composer, Int) -> Unit

  internal val lambda_29: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(-1729591200, false,
      `ComposableSingletons$DvAppKt$184`) as (RowScope, Composer, Int) -> Unit

  /**
   * From here to lambda_39 the suffixes rise by one, from 186 to 195, because none of these names
   * has a three-digit follower. Reading this field, like reading any other, first triggers
   * creation of every field in the object.
   */
  internal val lambda_30: (Composer, Int) -> Unit =
      composableLambdaInstance(-1930382898, false,
      `ComposableSingletons$DvAppKt$186`) as (Composer, Int) -> Unit

  internal val lambda_31: (Composer, Int) -> Unit =
      composableLambdaInstance(1307508680, false,
      `ComposableSingletons$DvAppKt$187`) as (Composer, Int) -> Unit

  internal val lambda_32: (Composer, Int) -> Unit =
      composableLambdaInstance(-1954074504, false,
      `ComposableSingletons$DvAppKt$188`) as (Composer, Int) -> Unit

  internal val lambda_33: (Composer, Int) -> Unit =
      composableLambdaInstance(-537892127, false,
      `ComposableSingletons$DvAppKt$189`) as (Composer, Int) -> Unit

  /**
   * The key ties each invocation to its place in the composition. On every call it becomes the
   * restart group key. Changing the key makes the composer treat the content at that position as a
   * new group and drop anything remembered inside it. The block is $190: lambda_3 is at 185, and
   * lambda_30 to lambda_33 are at 186 to 189.
   */
  internal val lambda_34: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(150867892, false,
      `ComposableSingletons$DvAppKt$190`) as (RowScope, Composer, Int) -> Unit

  internal val lambda_35: (Composer, Int) -> Unit =
      composableLambdaInstance(-34201355, false,
      `ComposableSingletons$DvAppKt$191`) as (Composer, Int) -> Unit

  internal val lambda_36: (Composer, Int) -> Unit =
      composableLambdaInstance(-268697038, false,
      `ComposableSingletons$DvAppKt$192`) as (Composer, Int) -> Unit

  internal val lambda_37: (Composer, Int) -> Unit =
      composableLambdaInstance(66810359, false,
      `ComposableSingletons$DvAppKt$193`) as (Composer, Int) -> Unit

  internal val lambda_38: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(-1247296166, false,
      `ComposableSingletons$DvAppKt$194`) as (RowScope, Composer, Int) -> Unit

  internal val lambda_39: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(1765050968, false,
      `ComposableSingletons$DvAppKt$195`) as (RowScope, Composer, Int) -> Unit

  /**
   * lambda_40 comes directly after lambda_4 in text order, so its block is $197 rather than $40.
   * The block named $40 belongs to lambda_134 instead. Matching field numbers to suffixes by eye
   * leads to the wrong block.
   */
  internal val lambda_40: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(-744691895, false,
      `ComposableSingletons$DvAppKt$197`) as (RowScope, Composer, Int) -> Unit

  internal val lambda_41: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(-654631605, false,
      `ComposableSingletons$DvAppKt$198`) as (RowScope, Composer, Int) -> Unit

  internal val lambda_42: (Composer, Int) -> Unit =
      composableLambdaInstance(2007994576, false,
      `ComposableSingletons$DvAppKt$199`) as (Composer, Int) -> Unit

  internal val lambda_43: (Composer, Int) -> Unit =
      composableLambdaInstance(1658704404, false,
      `ComposableSingletons$DvAppKt$200`) as (Composer, Int) -> Unit

  internal val lambda_44: (Composer, Int) -> Unit =
      composableLambdaInstance(-94458927, false,
      `ComposableSingletons$DvAppKt$201`) as (Composer, Int) -> Unit

  /**
   * All fields share one class initializer. If creating any wrapper throws, for example because a
   * block object cannot be loaded, the whole object fails to initialize. Later reads of any field
   * then fail with NoClassDefFoundError, not only reads of the field that broke. This one wraps
   * $202, five past lambda_40 at 197.
   */
  internal val lambda_45: (Composer, Int) -> Unit =
      composableLambdaInstance(837288655, false,
      `ComposableSingletons$DvAppKt$202`) as (Composer, Int) -> Unit

  internal val lambda_46: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(214011081, false,
      `ComposableSingletons$DvAppKt$203`) as (RowScope, Composer, Int) -> Unit

  internal val lambda_47: (Composer, Int) -> Unit =
      composableLambdaInstance(211916920, false,
      `ComposableSingletons$DvAppKt$204`) as (Composer, Int) -> Unit

  internal val lambda_48: (Composer, Int) -> Unit =
      composableLambdaInstance(2125195072, false,
      `ComposableSingletons$DvAppKt$205`) as (Composer, Int) -> Unit

  internal val lambda_49: (Composer, Int) -> Unit =
      composableLambdaInstance(-698543433, false,
      `ComposableSingletons$DvAppKt$206`) as (Composer, Int) -> Unit

  /**
   * Slot 208 comes directly after lambda_5 at 207. internal restricts every field to the same
   * module, so renaming or removing one can only break callers inside that module. Callers in
   * other modules cannot read it at all.
   */
  internal val lambda_50: (Composer, Int) -> Unit =
      composableLambdaInstance(1452957908, false,
      `ComposableSingletons$DvAppKt$208`) as (Composer, Int) -> Unit

  internal val lambda_51: (Composer, Int) -> Unit =
      composableLambdaInstance(1159182141, false,
      `ComposableSingletons$DvAppKt$209`) as (Composer, Int) -> Unit

  internal val lambda_52: (Composer, Int) -> Unit =
      composableLambdaInstance(2106250806, false,
      `ComposableSingletons$DvAppKt$210`) as (Composer, Int) -> Unit

  internal val lambda_53: (Composer, Int) -> Unit =
      composableLambdaInstance(-1241549547, false,
      `ComposableSingletons$DvAppKt$211`) as (Composer, Int) -> Unit

  internal val lambda_54: (Composer, Int) -> Unit =
      composableLambdaInstance(-294382604, false,
      `ComposableSingletons$DvAppKt$212`) as (Composer, Int) -> Unit

  internal val lambda_55: (Composer, Int) -> Unit =
      composableLambdaInstance(-1973731180, false,
      `ComposableSingletons$DvAppKt$213`) as (Composer, Int) -> Unit

  internal val lambda_56: (Composer, Int) -> Unit =
      composableLambdaInstance(652784339, false,
      `ComposableSingletons$DvAppKt$214`) as (Composer, Int) -> Unit

  internal val lambda_57: (Composer, Int) -> Unit =
      composableLambdaInstance(939402409, false,
      `ComposableSingletons$DvAppKt$215`) as (Composer, Int) -> Unit

  internal val lambda_58: (Composer, Int) -> Unit =
      composableLambdaInstance(1746030176, false,
      `ComposableSingletons$DvAppKt$216`) as (Composer, Int) -> Unit

  internal val lambda_59: (Composer, Int) -> Unit =
      composableLambdaInstance(681062945, false,
      `ComposableSingletons$DvAppKt$217`) as (Composer, Int) -> Unit

  /**
   * Slot 219 is one past lambda_6 at 218. Even though the wrapper is untracked, it still opens a
   * restart group on every call. When state read inside the block changes, Compose can therefore
   * re-run just this block rather than its caller.
   */
  internal val lambda_60: (Composer, Int) -> Unit =
      composableLambdaInstance(1082155853, false,
      `ComposableSingletons$DvAppKt$219`) as (Composer, Int) -> Unit

  internal val lambda_61: (Composer, Int) -> Unit =
      composableLambdaInstance(1635093226, false,
      `ComposableSingletons$DvAppKt$220`) as (Composer, Int) -> Unit

  internal val lambda_62: (Composer, Int) -> Unit =
      composableLambdaInstance(196876026, false,
      `ComposableSingletons$DvAppKt$221`) as (Composer, Int) -> Unit

  internal val lambda_63: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(663355438, false,
      `ComposableSingletons$DvAppKt$222`) as (RowScope, Composer, Int) -> Unit

  internal val lambda_64: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(-860032486, false,
      `ComposableSingletons$DvAppKt$223`) as (RowScope, Composer, Int) -> Unit

  internal val lambda_65: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(166774879, false,
      `ComposableSingletons$DvAppKt$224`) as (RowScope, Composer, Int) -> Unit

  internal val lambda_66: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(886223752, false,
      `ComposableSingletons$DvAppKt$225`) as (RowScope, Composer, Int) -> Unit

  internal val lambda_67: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(-1293385748, false,
      `ComposableSingletons$DvAppKt$226`) as (RowScope, Composer, Int) -> Unit

  internal val lambda_68: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(-334162987, false,
      `ComposableSingletons$DvAppKt$227`) as (RowScope, Composer, Int) -> Unit

  internal val lambda_69: (Composer, Int) -> Unit =
      composableLambdaInstance(-435267600, false,
      `ComposableSingletons$DvAppKt$228`) as (Composer, Int) -> Unit

  /**
   * The no-receiver shape fits any parameter typed as a composable function with no arguments. The
   * caller passes only its Composer and change flags through. The slot is 230, one after lambda_7
   * at 229.
   */
  internal val lambda_70: (Composer, Int) -> Unit =
      composableLambdaInstance(-290899851, false,
      `ComposableSingletons$DvAppKt$230`) as (Composer, Int) -> Unit

  internal val lambda_71: (Composer, Int) -> Unit =
      composableLambdaInstance(1481257438, false,
      `ComposableSingletons$DvAppKt$231`) as (Composer, Int) -> Unit

  internal val lambda_72: (Composer, Int) -> Unit =
      composableLambdaInstance(380006285, false,
      `ComposableSingletons$DvAppKt$232`) as (Composer, Int) -> Unit

  internal val lambda_73: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(-243271289, false,
      `ComposableSingletons$DvAppKt$233`) as (RowScope, Composer, Int) -> Unit

  internal val lambda_74: (Composer, Int) -> Unit =
      composableLambdaInstance(-245365450, false,
      `ComposableSingletons$DvAppKt$234`) as (Composer, Int) -> Unit

  internal val lambda_75: (Composer, Int) -> Unit =
      composableLambdaInstance(-1871954899, false,
      `ComposableSingletons$DvAppKt$235`) as (Composer, Int) -> Unit

  internal val lambda_76: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(1799734823, false,
      `ComposableSingletons$DvAppKt$236`) as (RowScope, Composer, Int) -> Unit

  internal val lambda_77: (Composer, Int) -> Unit =
      composableLambdaInstance(1797640662, false,
      `ComposableSingletons$DvAppKt$237`) as (Composer, Int) -> Unit

  internal val lambda_78: (Composer, Int) -> Unit =
      composableLambdaInstance(-1580442938, false,
      `ComposableSingletons$DvAppKt$238`) as (Composer, Int) -> Unit

  internal val lambda_79: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(572788748, false,
      `ComposableSingletons$DvAppKt$239`) as (RowScope, Composer, Int) -> Unit

  /**
   * The Int that travels with the Composer carries change flags describing the caller's arguments,
   * and the wrapper hands them on to the block. The block uses them when it decides whether to
   * skip its own work. The slot is 241, after lambda_8 at 240.
   */
  internal val lambda_80: (Composer, Int) -> Unit =
      composableLambdaInstance(1472255393, false,
      `ComposableSingletons$DvAppKt$241`) as (Composer, Int) -> Unit

  internal val lambda_81: (Composer, Int) -> Unit =
      composableLambdaInstance(282495768, false,
      `ComposableSingletons$DvAppKt$242`) as (Composer, Int) -> Unit

  internal val lambda_82: (Composer, Int) -> Unit =
      composableLambdaInstance(-177366234, false,
      `ComposableSingletons$DvAppKt$243`) as (Composer, Int) -> Unit

  internal val lambda_83: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(-800643808, false,
      `ComposableSingletons$DvAppKt$244`) as (RowScope, Composer, Int) -> Unit

  internal val lambda_84: (Composer, Int) -> Unit =
      composableLambdaInstance(-802737969, false,
      `ComposableSingletons$DvAppKt$245`) as (Composer, Int) -> Unit

  internal val lambda_85: (Composer, Int) -> Unit =
      composableLambdaInstance(-121942420, false,
      `ComposableSingletons$DvAppKt$246`) as (Composer, Int) -> Unit

  internal val lambda_86: (Composer, Int) -> Unit =
      composableLambdaInstance(996830243, false,
      `ComposableSingletons$DvAppKt$247`) as (Composer, Int) -> Unit

  internal val lambda_87: (Composer, Int) -> Unit =
      composableLambdaInstance(-2008965523, false,
      `ComposableSingletons$DvAppKt$248`) as (Composer, Int) -> Unit

  internal val lambda_88: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(-420373657, false,
      `ComposableSingletons$DvAppKt$249`) as (RowScope, Composer, Int) -> Unit

  internal val lambda_89: (Composer, Int) -> Unit =
      composableLambdaInstance(-1686751338, false,
      `ComposableSingletons$DvAppKt$250`) as (Composer, Int) -> Unit

  /**
   * First of lambda_90 to lambda_99, which take slots 252 to 261 in order after lambda_9 at 251.
   * None of them has a three-digit follower, so each step is exactly one.
   */
  internal val lambda_90: (Composer, Int) -> Unit =
      composableLambdaInstance(819687922, false,
      `ComposableSingletons$DvAppKt$252`) as (Composer, Int) -> Unit

  internal val lambda_91: (Composer, Int) -> Unit =
      composableLambdaInstance(1518693339, false,
      `ComposableSingletons$DvAppKt$253`) as (Composer, Int) -> Unit

  internal val lambda_92: (Composer, Int) -> Unit =
      composableLambdaInstance(1773082746, false,
      `ComposableSingletons$DvAppKt$254`) as (Composer, Int) -> Unit

  internal val lambda_93: (Composer, Int) -> Unit =
      composableLambdaInstance(673311081, false,
      `ComposableSingletons$DvAppKt$255`) as (Composer, Int) -> Unit

  internal val lambda_94: (Composer, Int) -> Unit =
      composableLambdaInstance(648899657, false,
      `ComposableSingletons$DvAppKt$256`) as (Composer, Int) -> Unit

  internal val lambda_95: (Composer, Int) -> Unit =
      composableLambdaInstance(1798229106, false,
      `ComposableSingletons$DvAppKt$257`) as (Composer, Int) -> Unit

  internal val lambda_96: (Composer, Int) -> Unit =
      composableLambdaInstance(935924945, false,
      `ComposableSingletons$DvAppKt$258`) as (Composer, Int) -> Unit

  internal val lambda_97: (Composer, Int) -> Unit =
      composableLambdaInstance(-277307035, false,
      `ComposableSingletons$DvAppKt$259`) as (Composer, Int) -> Unit

  internal val lambda_98: (Composer, Int) -> Unit =
      composableLambdaInstance(73620784, false,
      `ComposableSingletons$DvAppKt$260`) as (Composer, Int) -> Unit

  /**
   * Last name in text order, so it wraps the highest suffix, $261. Like the other RowScope fields,
   * its invocation takes the scope first, then the Composer, then the flags.
   */
  internal val lambda_99: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(-1628901032, false,
      `ComposableSingletons$DvAppKt$261`) as (RowScope, Composer, Int) -> Unit

  /**
   * Three-digit names sort inside the two-digit name they start with. lambda_100 therefore falls
   * third in text order, after lambda_1 and lambda_10, and wraps $3.
   */
  internal val lambda_100: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(-1728268735, false,
      `ComposableSingletons$DvAppKt$3`) as (RowScope, Composer, Int) -> Unit

  /**
   * Slot 4 is one after lambda_100. Without a receiver, it can be called from any composable
   * context, unlike the RowScope fields on either side of it.
   */
  internal val lambda_101: (Composer, Int) -> Unit =
      composableLambdaInstance(1405906508, false,
      `ComposableSingletons$DvAppKt$4`) as (Composer, Int) -> Unit

  internal val lambda_102: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(-2088536944, false,
      `ComposableSingletons$DvAppKt$5`) as (RowScope, Composer, Int) -> Unit

  internal val lambda_103: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(296781838, false,
      `ComposableSingletons$DvAppKt$6`) as (RowScope, Composer, Int) -> Unit

  internal val lambda_104: (Composer, Int) -> Unit =
      composableLambdaInstance(-948559997, false,
      `ComposableSingletons$DvAppKt$7`) as (Composer, Int) -> Unit

  internal val lambda_105: (Composer, Int) -> Unit =
      composableLambdaInstance(-249585684, false,
      `ComposableSingletons$DvAppKt$8`) as (Composer, Int) -> Unit

  internal val lambda_106: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(-978661144, false,
      `ComposableSingletons$DvAppKt$9`) as (RowScope, Composer, Int) -> Unit

  internal val lambda_107: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(-259212271, false,
      `ComposableSingletons$DvAppKt$10`) as (RowScope, Composer, Int) -> Unit

  internal val lambda_108: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(1856145525, false,
      `ComposableSingletons$DvAppKt$11`) as (RowScope, Composer, Int) -> Unit

  /**
   * lambda_109 holds slot 12 and ends the run that starts at lambda_100. The next name in text
   * order is lambda_11, which takes 13, so the following field skips a number.
   */
  internal val lambda_109: (Composer, Int) -> Unit =
      composableLambdaInstance(1046856871, false,
      `ComposableSingletons$DvAppKt$12`) as (Composer, Int) -> Unit

  /**
   * Because lambda_11 sits at 13 between them, this field wraps $14, not $13. Each instance stays
   * reachable through the object for as long as the class stays loaded, so none is collected
   * between uses.
   */
  internal val lambda_110: (Composer, Int) -> Unit =
      composableLambdaInstance(980821342, false,
      `ComposableSingletons$DvAppKt$14`) as (Composer, Int) -> Unit

  internal val lambda_111: (Composer, Int) -> Unit =
      composableLambdaInstance(-202196193, false,
      `ComposableSingletons$DvAppKt$15`) as (Composer, Int) -> Unit

  internal val lambda_112: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(-255077141, false,
      `ComposableSingletons$DvAppKt$16`) as (RowScope, Composer, Int) -> Unit

  internal val lambda_113: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(1017813996, false,
      `ComposableSingletons$DvAppKt$17`) as (RowScope, Composer, Int) -> Unit

  internal val lambda_114: (Composer, Int) -> Unit =
      composableLambdaInstance(-1641953763, false,
      `ComposableSingletons$DvAppKt$18`) as (Composer, Int) -> Unit

  internal val lambda_115: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(-738548383, false,
      `ComposableSingletons$DvAppKt$19`) as (RowScope, Composer, Int) -> Unit

  internal val lambda_116: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(-181276548, false,
      `ComposableSingletons$DvAppKt$20`) as (RowScope, Composer, Int) -> Unit

  internal val lambda_117: (Composer, Int) -> Unit =
      composableLambdaInstance(1691388318, false,
      `ComposableSingletons$DvAppKt$21`) as (Composer, Int) -> Unit

  internal val lambda_118: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(-1700173598, false,
      `ComposableSingletons$DvAppKt$22`) as (RowScope, Composer, Int) -> Unit

  internal val lambda_119: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(1241112436, false,
      `ComposableSingletons$DvAppKt$23`) as (RowScope, Composer, Int) -> Unit

  internal val lambda_120: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(706157720, false,
      `ComposableSingletons$DvAppKt$25`) as (RowScope, Composer, Int) -> Unit

  /**
   * lambda_12 is at 24 and lambda_120 at 25, which gives this field 26. RowScope receiver, like
   * its neighbours lambda_120 to lambda_132.
   */
  internal val lambda_121: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(-1550074367, false,
      `ComposableSingletons$DvAppKt$26`) as (RowScope, Composer, Int) -> Unit

  internal val lambda_122: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(1634893390, false,
      `ComposableSingletons$DvAppKt$27`) as (RowScope, Composer, Int) -> Unit

  internal val lambda_123: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(1082076853, false,
      `ComposableSingletons$DvAppKt$28`) as (RowScope, Composer, Int) -> Unit

  internal val lambda_124: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(1801525726, false,
      `ComposableSingletons$DvAppKt$29`) as (RowScope, Composer, Int) -> Unit

  internal val lambda_125: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(1430009047, false,
      `ComposableSingletons$DvAppKt$30`) as (RowScope, Composer, Int) -> Unit

  internal val lambda_126: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(243858155, false,
      `ComposableSingletons$DvAppKt$31`) as (RowScope, Composer, Int) -> Unit

  internal val lambda_127: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(-1443687112, false,
      `ComposableSingletons$DvAppKt$32`) as (RowScope, Composer, Int) -> Unit

  internal val lambda_128: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(595048097, false,
      `ComposableSingletons$DvAppKt$33`) as (RowScope, Composer, Int) -> Unit

  internal val lambda_129: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(-514951442, false,
      `ComposableSingletons$DvAppKt$34`) as (RowScope, Composer, Int) -> Unit

  internal val lambda_130: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(-883028901, false,
      `ComposableSingletons$DvAppKt$36`) as (RowScope, Composer, Int) -> Unit

  /**
   * Slot 37 follows lambda_13 at 35 and lambda_130 at 36. Keys and suffixes are unrelated, so
   * moving a field within the object leaves its key and block unchanged and alters only its
   * creation order.
   */
  internal val lambda_131: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(-2106746862, false,
      `ComposableSingletons$DvAppKt$37`) as (RowScope, Composer, Int) -> Unit

  internal val lambda_132: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(2137973093, false,
      `ComposableSingletons$DvAppKt$38`) as (RowScope, Composer, Int) -> Unit

  internal val lambda_133: (Composer, Int) -> Unit =
      composableLambdaInstance(-1937669656, false,
      `ComposableSingletons$DvAppKt$39`) as (Composer, Int) -> Unit

  internal val lambda_134: (Composer, Int) -> Unit =
      composableLambdaInstance(769435452, false,
      `ComposableSingletons$DvAppKt$40`) as (Composer, Int) -> Unit

  internal val lambda_135: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(2093366648, false,
      `ComposableSingletons$DvAppKt$41`) as (RowScope, Composer, Int) -> Unit

  internal val lambda_136: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(-374629164, false,
      `ComposableSingletons$DvAppKt$42`) as (RowScope, Composer, Int) -> Unit

  internal val lambda_137: (Composer, Int) -> Unit =
      composableLambdaInstance(-1321962032, false,
      `ComposableSingletons$DvAppKt$43`) as (Composer, Int) -> Unit

  internal val lambda_138: (Composer, Int) -> Unit =
      composableLambdaInstance(325800297, false,
      `ComposableSingletons$DvAppKt$44`) as (Composer, Int) -> Unit

  internal val lambda_139: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(989615671, false,
      `ComposableSingletons$DvAppKt$45`) as (RowScope, Composer, Int) -> Unit

  internal val lambda_140: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(-1161867464, false,
      `ComposableSingletons$DvAppKt$47`) as (RowScope, Composer, Int) -> Unit

  internal val lambda_141: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(1986664485, false,
      `ComposableSingletons$DvAppKt$48`) as (RowScope, Composer, Int) -> Unit

  internal val lambda_142: (Composer, Int) -> Unit =
      composableLambdaInstance(-162899559, false,
      `ComposableSingletons$DvAppKt$49`) as (Composer, Int) -> Unit

  internal val lambda_143: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(-1659025619, false,
      `ComposableSingletons$DvAppKt$50`) as (RowScope, Composer, Int) -> Unit

  internal val lambda_144: (Composer, Int) -> Unit =
      composableLambdaInstance(604455877, false,
      `ComposableSingletons$DvAppKt$51`) as (Composer, Int) -> Unit

  internal val lambda_145: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(1154036745, false,
      `ComposableSingletons$DvAppKt$52`) as (RowScope, Composer, Int) -> Unit

  internal val lambda_146: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(-411573193, false,
      `ComposableSingletons$DvAppKt$53`) as (RowScope, Composer, Int) -> Unit

  internal val lambda_147: (Composer, Int) -> Unit =
      composableLambdaInstance(-971082642, false,
      `ComposableSingletons$DvAppKt$54`) as (Composer, Int) -> Unit

  internal val lambda_148: (Composer, Int) -> Unit =
      composableLambdaInstance(147690021, false,
      `ComposableSingletons$DvAppKt$55`) as (Composer, Int) -> Unit

  internal val lambda_149: (Composer, Int) -> Unit =
      composableLambdaInstance(-737045786, false,
      `ComposableSingletons$DvAppKt$56`) as (Composer, Int) -> Unit

  /**
   * Slot 58 is one past lambda_15 at 57, which is 13 plus four steps of eleven. No receiver here.
   */
  internal val lambda_150: (Composer, Int) -> Unit =
      composableLambdaInstance(-1621781593, false,
      `ComposableSingletons$DvAppKt$58`) as (Composer, Int) -> Unit

  internal val lambda_151: (Composer, Int) -> Unit =
      composableLambdaInstance(2134813356, false,
      `ComposableSingletons$DvAppKt$59`) as (Composer, Int) -> Unit

  internal val lambda_152: (Composer, Int) -> Unit =
      composableLambdaInstance(-698494733, false,
      `ComposableSingletons$DvAppKt$60`) as (Composer, Int) -> Unit

  internal val lambda_153: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(1303212857, false,
      `ComposableSingletons$DvAppKt$61`) as (RowScope, Composer, Int) -> Unit

  internal val lambda_154: (Composer, Int) -> Unit =
      composableLambdaInstance(811072871, false,
      `ComposableSingletons$DvAppKt$62`) as (Composer, Int) -> Unit

  internal val lambda_155: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(-336171686, false,
      `ComposableSingletons$DvAppKt$63`) as (RowScope, Composer, Int) -> Unit

  internal val lambda_156: (Composer, Int) -> Unit =
      composableLambdaInstance(700210410, false,
      `ComposableSingletons$DvAppKt$64`) as (Composer, Int) -> Unit

  internal val lambda_157: (Composer, Int) -> Unit =
      composableLambdaInstance(872624491, false,
      `ComposableSingletons$DvAppKt$65`) as (Composer, Int) -> Unit

  internal val lambda_158: (Composer, Int) -> Unit =
      composableLambdaInstance(1243680592, false,
      `ComposableSingletons$DvAppKt$66`) as (Composer, Int) -> Unit

  internal val lambda_159: (Composer, Int) -> Unit =
      composableLambdaInstance(1843474759, false,
      `ComposableSingletons$DvAppKt$67`) as (Composer, Int) -> Unit

  /**
   * lambda_16 is at 68, five steps of eleven past 13, so this field takes 69. Reading it returns
   * the same wrapper on every recomposition.
   */
  internal val lambda_160: (Composer, Int) -> Unit =
      composableLambdaInstance(1416094673, false,
      `ComposableSingletons$DvAppKt$69`) as (Composer, Int) -> Unit

  internal val lambda_161: (Composer, Int) -> Unit =
      composableLambdaInstance(2015888840, false,
      `ComposableSingletons$DvAppKt$70`) as (Composer, Int) -> Unit

  internal val lambda_162: (Composer, Int) -> Unit =
      composableLambdaInstance(1588508754, false,
      `ComposableSingletons$DvAppKt$71`) as (Composer, Int) -> Unit

  internal val lambda_163: (Composer, Int) -> Unit =
      composableLambdaInstance(-2106664375, false,
      `ComposableSingletons$DvAppKt$72`) as (Composer, Int) -> Unit

  internal val lambda_164: (Composer, Int) -> Unit =
      composableLambdaInstance(1760922835, false,
      `ComposableSingletons$DvAppKt$73`) as (Composer, Int) -> Unit

  internal val lambda_165: (Composer, Int) -> Unit =
      composableLambdaInstance(-1934250294, false,
      `ComposableSingletons$DvAppKt$74`) as (Composer, Int) -> Unit

  internal val lambda_166: (Composer, Int) -> Unit =
      composableLambdaInstance(1045038572, false,
      `ComposableSingletons$DvAppKt$75`) as (Composer, Int) -> Unit

  internal val lambda_167: (Composer, Int) -> Unit =
      composableLambdaInstance(1217452653, false,
      `ComposableSingletons$DvAppKt$76`) as (Composer, Int) -> Unit

  internal val lambda_168: (Composer, Int) -> Unit =
      composableLambdaInstance(1389866734, false,
      `ComposableSingletons$DvAppKt$77`) as (Composer, Int) -> Unit

  internal val lambda_169: (Composer, Int) -> Unit =
      composableLambdaInstance(1562280815, false,
      `ComposableSingletons$DvAppKt$78`) as (Composer, Int) -> Unit

  /**
   * Slot 80 is one past lambda_17 at 79. The cast gives callers a plain function type to invoke
   * without referring to ComposableLambda.
   */
  internal val lambda_170: (Composer, Int) -> Unit =
      composableLambdaInstance(1734694896, false,
      `ComposableSingletons$DvAppKt$80`) as (Composer, Int) -> Unit

  internal val lambda_171: (Composer, Int) -> Unit =
      composableLambdaInstance(-2010119731, false,
      `ComposableSingletons$DvAppKt$81`) as (Composer, Int) -> Unit

  internal val lambda_172: (Composer, Int) -> Unit =
      composableLambdaInstance(-1199009020, false,
      `ComposableSingletons$DvAppKt$82`) as (Composer, Int) -> Unit

  internal val lambda_173: (Composer, Int) -> Unit =
      composableLambdaInstance(38317873, false,
      `ComposableSingletons$DvAppKt$83`) as (Composer, Int) -> Unit

  internal val lambda_174: (Composer, Int) -> Unit =
      composableLambdaInstance(-980830168, false,
      `ComposableSingletons$DvAppKt$84`) as (Composer, Int) -> Unit

  internal val lambda_175: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(-1731327086, false,
      `ComposableSingletons$DvAppKt$85`) as (RowScope, Composer, Int) -> Unit

  internal val lambda_176: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(-816799173, false,
      `ComposableSingletons$DvAppKt$86`) as (RowScope, Composer, Int) -> Unit

  internal val lambda_177: (Composer, Int) -> Unit =
      composableLambdaInstance(-23334573, false,
      `ComposableSingletons$DvAppKt$87`) as (Composer, Int) -> Unit

  internal val lambda_178: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(-996010609, false,
      `ComposableSingletons$DvAppKt$88`) as (RowScope, Composer, Int) -> Unit

  internal val lambda_179: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(2129676529, false,
      `ComposableSingletons$DvAppKt$89`) as (RowScope, Composer, Int) -> Unit

  /**
   * Slot 91 follows lambda_18 at 90. RowScope receiver, so the block can size its children with
   * weight inside the row that calls it.
   */
  internal val lambda_180: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(-1250762854, false,
      `ComposableSingletons$DvAppKt$91`) as (RowScope, Composer, Int) -> Unit

  internal val lambda_181: (Composer, Int) -> Unit =
      composableLambdaInstance(1193183152, false,
      `ComposableSingletons$DvAppKt$92`) as (Composer, Int) -> Unit

  internal val lambda_182: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(384252326, false,
      `ComposableSingletons$DvAppKt$93`) as (RowScope, Composer, Int) -> Unit

  internal val lambda_183: (Composer, Int) -> Unit =
      composableLambdaInstance(-888915222, false,
      `ComposableSingletons$DvAppKt$94`) as (Composer, Int) -> Unit

  internal val lambda_184: (Composer, Int) -> Unit =
      composableLambdaInstance(1321873591, false,
      `ComposableSingletons$DvAppKt$95`) as (Composer, Int) -> Unit

  internal val lambda_185: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(-289903373, false,
      `ComposableSingletons$DvAppKt$96`) as (RowScope, Composer, Int) -> Unit

  internal val lambda_186: (Composer, Int) -> Unit =
      composableLambdaInstance(406175672, false,
      `ComposableSingletons$DvAppKt$97`) as (Composer, Int) -> Unit

  internal val lambda_187: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(1907827671, false,
      `ComposableSingletons$DvAppKt$98`) as (RowScope, Composer, Int) -> Unit

  internal val lambda_188: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(-1177525056, false,
      `ComposableSingletons$DvAppKt$99`) as (RowScope, Composer, Int) -> Unit

  /**
   * Slot 100 ends the run lambda_180 to lambda_189 that starts at 91. lambda_19 follows at 101,
   * which explains the jump to lambda_190 at 102.
   */
  internal val lambda_189: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(-118660203, false,
      `ComposableSingletons$DvAppKt$100`) as (RowScope, Composer, Int) -> Unit

  internal val lambda_190: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(1625853801, false,
      `ComposableSingletons$DvAppKt$102`) as (RowScope, Composer, Int) -> Unit

  internal val lambda_191: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(1287728382, false,
      `ComposableSingletons$DvAppKt$103`) as (RowScope, Composer, Int) -> Unit

  internal val lambda_192: (Composer, Int) -> Unit =
      composableLambdaInstance(717549636, false,
      `ComposableSingletons$DvAppKt$104`) as (Composer, Int) -> Unit

  internal val lambda_193: (Composer, Int) -> Unit =
      composableLambdaInstance(-102406163, false,
      `ComposableSingletons$DvAppKt$105`) as (Composer, Int) -> Unit

  internal val lambda_194: (Composer, Int) -> Unit =
      composableLambdaInstance(346627739, false,
      `ComposableSingletons$DvAppKt$106`) as (Composer, Int) -> Unit

  internal val lambda_195: (Composer, Int) -> Unit =
      composableLambdaInstance(1760377732, false,
      `ComposableSingletons$DvAppKt$107`) as (Composer, Int) -> Unit

  internal val lambda_196: (Composer, Int) -> Unit =
      composableLambdaInstance(1333108003, false,
      `ComposableSingletons$DvAppKt$108`) as (Composer, Int) -> Unit

  internal val lambda_197: (Composer, Int) -> Unit =
      composableLambdaInstance(-1276999225, false,
      `ComposableSingletons$DvAppKt$109`) as (Composer, Int) -> Unit

  internal val lambda_198: (Composer, Int) -> Unit =
      composableLambdaInstance(1191197123, false,
      `ComposableSingletons$DvAppKt$110`) as (Composer, Int) -> Unit

  /**
   * The last name beginning with 1 in text order, at 111, which is 1 + 10 × 11. The next position,
   * 112, belongs to lambda_2.
   */
  internal val lambda_199: (Composer, Int) -> Unit =
      composableLambdaInstance(959692060, false,
      `ComposableSingletons$DvAppKt$111`) as (Composer, Int) -> Unit

  /**
   * lambda_20 holds 113, so lambda_200 takes 114. The suffix $113 belongs to lambda_20, two fields
   * before it in text order.
   */
  internal val lambda_200: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(-1769743784, false,
      `ComposableSingletons$DvAppKt$114`) as (RowScope, Composer, Int) -> Unit

  internal val lambda_201: (Composer, Int) -> Unit =
      composableLambdaInstance(905838274, false,
      `ComposableSingletons$DvAppKt$115`) as (Composer, Int) -> Unit

  internal val lambda_202: (Composer, Int) -> Unit =
      composableLambdaInstance(1026183366, false,
      `ComposableSingletons$DvAppKt$116`) as (Composer, Int) -> Unit

  internal val lambda_203: (Composer, Int) -> Unit =
      composableLambdaInstance(-1837648198, false,
      `ComposableSingletons$DvAppKt$117`) as (Composer, Int) -> Unit

  internal val lambda_204: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(1360436032, false,
      `ComposableSingletons$DvAppKt$118`) as (RowScope, Composer, Int) -> Unit

  internal val lambda_205: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(-1875666411, false,
      `ComposableSingletons$DvAppKt$119`) as (RowScope, Composer, Int) -> Unit

  internal val lambda_206: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(-131152407, false,
      `ComposableSingletons$DvAppKt$120`) as (RowScope, Composer, Int) -> Unit

  internal val lambda_207: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(-469277826, false,
      `ComposableSingletons$DvAppKt$121`) as (RowScope, Composer, Int) -> Unit

  internal val lambda_208: (Composer, Int) -> Unit =
      composableLambdaInstance(-1039456572, false,
      `ComposableSingletons$DvAppKt$122`) as (Composer, Int) -> Unit

  internal val lambda_209: (Composer, Int) -> Unit =
      composableLambdaInstance(-1859412371, false,
      `ComposableSingletons$DvAppKt$123`) as (Composer, Int) -> Unit

  /**
   * Slot 125 comes right after lambda_21 at 124, which is one of the two grid-item fields. This
   * field is a plain no-receiver lambda.
   */
  internal val lambda_210: (Composer, Int) -> Unit =
      composableLambdaInstance(-423898205, false,
      `ComposableSingletons$DvAppKt$125`) as (Composer, Int) -> Unit

  internal val lambda_211: (Composer, Int) -> Unit =
      composableLambdaInstance(-851167934, false,
      `ComposableSingletons$DvAppKt$126`) as (Composer, Int) -> Unit

  internal val lambda_212: (Composer, Int) -> Unit =
      composableLambdaInstance(273043161, false,
      `ComposableSingletons$DvAppKt$127`) as (Composer, Int) -> Unit

  internal val lambda_213: (Composer, Int) -> Unit =
      composableLambdaInstance(-1064677363, false,
      `ComposableSingletons$DvAppKt$128`) as (Composer, Int) -> Unit

  internal val lambda_214: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(-1873608189, false,
      `ComposableSingletons$DvAppKt$129`) as (RowScope, Composer, Int) -> Unit

  internal val lambda_215: (Composer, Int) -> Unit =
      composableLambdaInstance(1046013996, false,
      `ComposableSingletons$DvAppKt$130`) as (Composer, Int) -> Unit

  internal val lambda_216: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(-350032844, false,
      `ComposableSingletons$DvAppKt$131`) as (RowScope, Composer, Int) -> Unit

  internal val lambda_217: (Composer, Int) -> Unit =
      composableLambdaInstance(-1851684843, false,
      `ComposableSingletons$DvAppKt$132`) as (Composer, Int) -> Unit

  internal val lambda_218: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(-190186559, false,
      `ComposableSingletons$DvAppKt$133`) as (RowScope, Composer, Int) -> Unit

  internal val lambda_219: (Composer, Int) -> Unit =
      composableLambdaInstance(199458583, false,
      `ComposableSingletons$DvAppKt$134`) as (Composer, Int) -> Unit

  /**
   * Slot 136 comes one after lambda_22 at 135. The step of eleven between groups holds from
   * lambda_20 through lambda_25.
   */
  internal val lambda_220: (Composer, Int) -> Unit =
      composableLambdaInstance(1613208576, false,
      `ComposableSingletons$DvAppKt$136`) as (Composer, Int) -> Unit

  internal val lambda_221: (Composer, Int) -> Unit =
      composableLambdaInstance(1185938847, false,
      `ComposableSingletons$DvAppKt$137`) as (Composer, Int) -> Unit

  internal val lambda_222: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(670534033, false,
      `ComposableSingletons$DvAppKt$138`) as (RowScope, Composer, Int) -> Unit

  internal val lambda_223: (Composer, Int) -> Unit =
      composableLambdaInstance(-1984817354, false,
      `ComposableSingletons$DvAppKt$139`) as (Composer, Int) -> Unit

  internal val lambda_224: (Composer, Int) -> Unit =
      composableLambdaInstance(972429418, false,
      `ComposableSingletons$DvAppKt$140`) as (Composer, Int) -> Unit

  internal val lambda_225: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(163498592, false,
      `ComposableSingletons$DvAppKt$141`) as (RowScope, Composer, Int) -> Unit

  internal val lambda_226: (Composer, Int) -> Unit =
      composableLambdaInstance(1101119857, false,
      `ComposableSingletons$DvAppKt$142`) as (Composer, Int) -> Unit

  internal val lambda_227: (Composer, Int) -> Unit =
      composableLambdaInstance(121745050, false,
      `ComposableSingletons$DvAppKt$143`) as (Composer, Int) -> Unit

  internal val lambda_228: (Composer, Int) -> Unit =
      composableLambdaInstance(-1211846519, false,
      `ComposableSingletons$DvAppKt$144`) as (Composer, Int) -> Unit

  internal val lambda_229: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(-2020777345, false,
      `ComposableSingletons$DvAppKt$145`) as (RowScope, Composer, Int) -> Unit

  /**
   * lambda_23 is at 146, so lambda_230 is at 147. The two-line layout of lambda_23 has no bearing
   * on its slot.
   */
  internal val lambda_230: (Composer, Int) -> Unit =
      composableLambdaInstance(-1083156080, false,
      `ComposableSingletons$DvAppKt$147`) as (Composer, Int) -> Unit

  internal val lambda_231: (Composer, Int) -> Unit =
      composableLambdaInstance(-2062530887, false,
      `ComposableSingletons$DvAppKt$148`) as (Composer, Int) -> Unit

  internal val lambda_232: (Composer, Int) -> Unit =
      composableLambdaInstance(898844840, false,
      `ComposableSingletons$DvAppKt$149`) as (Composer, Int) -> Unit

  internal val lambda_233: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(89914014, false,
      `ComposableSingletons$DvAppKt$150`) as (RowScope, Composer, Int) -> Unit

  internal val lambda_234: (Composer, Int) -> Unit =
      composableLambdaInstance(-62775418, false,
      `ComposableSingletons$DvAppKt$151`) as (Composer, Int) -> Unit

  internal val lambda_235: (Composer, Int) -> Unit =
      composableLambdaInstance(813801405, false,
      `ComposableSingletons$DvAppKt$152`) as (Composer, Int) -> Unit

  internal val lambda_236: (Composer, Int) -> Unit =
      composableLambdaInstance(453341694, false,
      `ComposableSingletons$DvAppKt$153`) as (Composer, Int) -> Unit

  internal val lambda_237: (Composer, Int) -> Unit =
      composableLambdaInstance(92881983, false,
      `ComposableSingletons$DvAppKt$154`) as (Composer, Int) -> Unit

  internal val lambda_238: (Composer, Int) -> Unit =
      composableLambdaInstance(-766714639, false,
      `ComposableSingletons$DvAppKt$155`) as (Composer, Int) -> Unit

  internal val lambda_239: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(-73766469, false,
      `ComposableSingletons$DvAppKt$156`) as (RowScope, Composer, Int) -> Unit

  /**
   * Slot 158 is one past lambda_24 at 157. Any exception thrown while the object initializes
   * surfaces on first access to whichever field is read first.
   */
  internal val lambda_240: (Composer, Int) -> Unit =
      composableLambdaInstance(-136359996, false,
      `ComposableSingletons$DvAppKt$158`) as (Composer, Int) -> Unit

  internal val lambda_241: (Composer, Int) -> Unit =
      composableLambdaInstance(1343976720, false,
      `ComposableSingletons$DvAppKt$159`) as (Composer, Int) -> Unit

  internal val lambda_242: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(2036924890, false,
      `ComposableSingletons$DvAppKt$160`) as (RowScope, Composer, Int) -> Unit

  internal val lambda_243: (Composer, Int) -> Unit =
      composableLambdaInstance(1974331363, false,
      `ComposableSingletons$DvAppKt$161`) as (Composer, Int) -> Unit

  internal val lambda_244: (Composer, Int) -> Unit =
      composableLambdaInstance(-146716833, false,
      `ComposableSingletons$DvAppKt$162`) as (Composer, Int) -> Unit

  internal val lambda_245: (Composer, Int) -> Unit =
      composableLambdaInstance(-1804518821, false,
      `ComposableSingletons$DvAppKt$163`) as (Composer, Int) -> Unit

  internal val lambda_246: (Composer, Int) -> Unit =
      composableLambdaInstance(-22369577, false,
      `ComposableSingletons$DvAppKt$164`) as (Composer, Int) -> Unit

  internal val lambda_247: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(-602198871, false,
      `ComposableSingletons$DvAppKt$165`) as (RowScope, Composer, Int) -> Unit

  internal val lambda_248: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(-674438816, false,
      `ComposableSingletons$DvAppKt$166`) as (RowScope, Composer, Int) -> Unit

  internal val lambda_249: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(-1168078297, false,
      `ComposableSingletons$DvAppKt$167`) as (RowScope, Composer, Int) -> Unit

  /**
   * lambda_25 sits at 168, and this field follows at 169. It is the last group of ten full
   * three-digit followers before lambda_26.
   */
  internal val lambda_250: (Composer, Int) -> Unit =
      composableLambdaInstance(-209944574, false,
      `ComposableSingletons$DvAppKt$169`) as (Composer, Int) -> Unit

  internal val lambda_251: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(172958077, false,
      `ComposableSingletons$DvAppKt$170`) as (RowScope, Composer, Int) -> Unit

  internal val lambda_252: (Composer, Int) -> Unit =
      composableLambdaInstance(666632249, false,
      `ComposableSingletons$DvAppKt$171`) as (Composer, Int) -> Unit

  internal val lambda_253: (Composer, Int) -> Unit =
      composableLambdaInstance(306172538, false,
      `ComposableSingletons$DvAppKt$172`) as (Composer, Int) -> Unit

  internal val lambda_254: (Composer, Int) -> Unit =
      composableLambdaInstance(1718146516, false,
      `ComposableSingletons$DvAppKt$173`) as (Composer, Int) -> Unit

  internal val lambda_255: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(1963340312, false,
      `ComposableSingletons$DvAppKt$174`) as (RowScope, Composer, Int) -> Unit

  internal val lambda_256: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(1960125191, false,
      `ComposableSingletons$DvAppKt$175`) as (RowScope, Composer, Int) -> Unit

  internal val lambda_257: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(-1539376962, false,
      `ComposableSingletons$DvAppKt$176`) as (RowScope, Composer, Int) -> Unit

  internal val lambda_258: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(-1203815077, false,
      `ComposableSingletons$DvAppKt$177`) as (RowScope, Composer, Int) -> Unit

  internal val lambda_259: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(-2089031907, false,
      `ComposableSingletons$DvAppKt$178`) as (RowScope, Composer, Int) -> Unit

  /**
   * One of only two three-digit names under lambda_26, so it takes 180, right after lambda_26 at
   * 179.
   */
  internal val lambda_260: (Composer, Int) -> Unit =
      composableLambdaInstance(-1103128440, false,
      `ComposableSingletons$DvAppKt$180`) as (Composer, Int) -> Unit

  /**
   * The last field assigned in the class initializer. Its slot, 181, is followed in text order by
   * lambda_27 at 182. Once this line runs, the object is fully built, and every field keeps its
   * wrapper from then on.
   */
  internal val lambda_261: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(-425158251, false,
      `ComposableSingletons$DvAppKt$181`) as (RowScope, Composer, Int) -> Unit
}
