/*
 * Holds fixed reference tables for crops, plant problems, problem categories with their colors,
 * price and area units, and country currencies, plus lookups over them. Crops and problems are
 * found by lowercase snake_case key, and every key lookup falls back to the "other" entry for null
 * or unknown keys, so callers always get an object back. The name helpers return the Spanish label
 * only when lang is "es" and the English one otherwise. matchProblem turns a free-text problem
 * name into a problem key by scoring word overlap against each problem's labels.
 */
package com.zenveria.conuco

object Crops {
    /**
     * The last argument of each entry lists problem keys, and every key listed here exists in
     * PROBLEMS; "other" lists none. Colors are 0xAARRGGBB values stored as Long.
     */
    val ALL = listOf(
        Crop("plantain","Plantain","Plátano",1.1,0xFF5D8A2FL,listOf("black_sigatoka","weevil","fusarium_wilt")),
        Crop("banana","Banana","Guineo",1.1,0xFFC9A400L,listOf("black_sigatoka","fusarium_wilt","weevil")),
        Crop("cassava","Cassava","Yuca",0.8,0xFFA0703CL,listOf("mosaic_virus","mites","root_rot")),
        Crop("beans","Beans","Habichuela",1.1,0xFF8C2F39L,listOf("rust","golden_mosaic","whitefly","angular_leaf_spot")),
        Crop("rice","Rice","Arroz",1.2,0xFFC8B560L,listOf("blast","brown_spot","stem_borer")),
        Crop("maize","Maize","Maíz",1.2,0xFFE0A800L,listOf("fall_armyworm","rust","leaf_blight")),
        Crop("cacao","Cacao","Cacao",1.0,0xFF6B3E26L,listOf("black_pod","monilia","witches_broom")),
        Crop("coffee","Coffee","Café",0.95,0xFF4B2E1FL,listOf("coffee_rust","berry_borer","leaf_miner")),
        Crop("avocado","Avocado","Aguacate",0.85,0xFF3F6B2AL,listOf("root_rot","anthracnose","scab")),
        Crop("tomato","Tomato","Tomate",1.15,0xFFD13B2FL,listOf("late_blight","early_blight","whitefly","leaf_curl")),
        Crop("pepper","Pepper","Ají",1.05,0xFF2F8F3AL,listOf("anthracnose","whitefly","mites","bacterial_spot")),
        Crop("onion","Onion","Cebolla",1.05,0xFFB46A8AL,listOf("purple_blotch","thrips","downy_mildew")),
        Crop("potato","Potato","Papa",1.15,0xFFB08850L,listOf("late_blight","early_blight","tuber_moth")),
        Crop("sweet_potato","Sweet potato","Batata",1.15,0xFFC0622EL,listOf("weevil","scab")),
        Crop("mango","Mango","Mango",0.9,0xFFF0A020L,listOf("anthracnose","powdery_mildew","fruit_fly")),
        Crop("pineapple","Pineapple","Piña",0.4,0xFFD8A520L,listOf("mealybug_wilt","heart_rot")),
        Crop("pigeon_pea","Pigeon pea","Guandul",1.0,0xFF7A6A2AL,listOf("pod_borer","wilt")),
        Crop("other","Other crop","Otro cultivo",1.0,0xFF6B7A72L,emptyList()),
    )
    /**
     * Crop keys are unique, so associateBy drops no entry; get depends on "other" being present,
     * since getValue throws for a missing key.
     */
    private val byKey = ALL.associateBy { it.key }

    /**
     * Every category string used here appears in CATEGORIES; the closing "other" entry is the
     * fallback for problem() and the default result of matchProblem.
     */
    val PROBLEMS = listOf(
        Problem("black_sigatoka","fungus","Black Sigatoka","Sigatoka negra"),
        Problem("fusarium_wilt","fungus","Fusarium wilt","Mal de Panamá (fusarium)"),
        Problem("weevil","pest","Weevil","Picudo / gorgojo"),
        Problem("mosaic_virus","virus","Mosaic virus","Virus del mosaico"),
        Problem("golden_mosaic","virus","Golden mosaic","Mosaico dorado"),
        Problem("mites","pest","Mites","Ácaros"),
        Problem("root_rot","fungus","Root rot","Pudrición de raíz"),
        Problem("rust","fungus","Rust","Roya"),
        Problem("coffee_rust","fungus","Coffee leaf rust","Roya del café"),
        Problem("whitefly","pest","Whitefly","Mosca blanca"),
        Problem("angular_leaf_spot","fungus","Angular leaf spot","Mancha angular"),
        Problem("blast","fungus","Rice blast","Piricularia (quemazón)"),
        Problem("brown_spot","fungus","Brown spot","Mancha parda"),
        Problem("stem_borer","pest","Stem borer","Barrenador del tallo"),
        Problem("fall_armyworm","pest","Fall armyworm","Gusano cogollero"),
        Problem("leaf_blight","fungus","Leaf blight","Tizón foliar"),
        Problem("black_pod","fungus","Black pod","Mazorca negra"),
        Problem("monilia","fungus","Frosty pod rot","Moniliasis"),
        Problem("witches_broom","fungus","Witches' broom","Escoba de bruja"),
        Problem("berry_borer","pest","Coffee berry borer","Broca del café"),
        Problem("leaf_miner","pest","Leaf miner","Minador de la hoja"),
        Problem("anthracnose","fungus","Anthracnose","Antracnosis"),
        Problem("scab","fungus","Scab","Roña"),
        Problem("late_blight","fungus","Late blight","Tizón tardío"),
        Problem("early_blight","fungus","Early blight","Tizón temprano"),
        Problem("leaf_curl","virus","Leaf curl virus","Virus del enrollamiento"),
        Problem("bacterial_spot","bacteria","Bacterial spot","Mancha bacteriana"),
        Problem("purple_blotch","fungus","Purple blotch","Mancha púrpura"),
        Problem("thrips","pest","Thrips","Trips"),
        Problem("downy_mildew","fungus","Downy mildew","Mildiu"),
        Problem("powdery_mildew","fungus","Powdery mildew","Oídio (cenicilla)"),
        Problem("tuber_moth","pest","Tuber moth","Polilla de la papa"),
        Problem("fruit_fly","pest","Fruit fly","Mosca de la fruta"),
        Problem("mealybug_wilt","pest","Mealybug wilt","Marchitez por cochinilla"),
        Problem("heart_rot","fungus","Heart rot","Pudrición del cogollo"),
        Problem("pod_borer","pest","Pod borer","Barrenador de vainas"),
        Problem("wilt","fungus","Wilt","Marchitez"),
        Problem("nutrient","nutrient","Nutrient deficiency","Deficiencia de nutrientes"),
        Problem("water_stress","water","Water stress","Estrés hídrico"),
        Problem("other","unknown","Other problem","Otro problema"),
    )
    private val problemByKey = PROBLEMS.associateBy { it.key }

    val CATEGORIES = listOf("fungus","bacteria","virus","pest","nutrient","water","healthy","unknown")
    /**
     * Gives a color for each CATEGORIES entry; any other string yields null from the map.
     */
    val CAT_COLOR = mapOf("fungus" to 0xFFC2410CL,"bacteria" to 0xFFB91C1CL,"virus" to 0xFFA16207L,
        "pest" to 0xFF0F766EL,"nutrient" to 0xFF4D7C0FL,"water" to 0xFF1D4ED8L,"healthy" to 0xFF15803DL,"unknown" to 0xFF57534EL)

    val PRICE_UNITS = listOf("lb","kg","quintal","unit","bunch","sack","dozen","box")
    /**
     * Values are square metres per unit (ha 10,000, m2 1.0), and the LinkedHashMap keeps insertion
     * order, so iteration starts with tarea.
     */
    val AREA_UNITS: LinkedHashMap<String, Double> = linkedMapOf("tarea" to 628.86, "ha" to 10_000.0, "acre" to 4046.86, "m2" to 1.0)

    /**
     * Maps a two-letter country code to a currency code; several countries share USD or EUR.
     */
    private val CURRENCY = mapOf(
        "DO" to "DOP", "HT" to "HTG", "US" to "USD", "MX" to "MXN", "GT" to "GTQ",
        "HN" to "HNL", "NI" to "NIO", "CR" to "CRC", "CO" to "COP", "PE" to "PEN",
        "EC" to "USD", "BO" to "BOB", "BR" to "BRL", "AR" to "ARS", "CL" to "CLP",
        "CU" to "CUP", "PR" to "USD", "JM" to "JMD", "ES" to "EUR", "FR" to "EUR",
        "KE" to "KES", "NG" to "NGN", "GH" to "GHS", "ET" to "ETB", "UG" to "UGX",
        "TZ" to "TZS", "IN" to "INR", "PH" to "PHP", "ID" to "IDR", "VN" to "VND",
        "BD" to "BDT", "PK" to "PKR",
    )

    /**
     * Example: get(null) and get("yam") both return the "other" crop.
     */
    fun get(k: String?) = byKey[k] ?: byKey.getValue("other")
    /**
     * Only an exact "es" selects Spanish; "ES" or null-like values get English.
     */
    fun name(k: String?, lang: String) = if (lang == "es") get(k).es else get(k).en
    fun problem(k: String?) = problemByKey[k] ?: problemByKey.getValue("other")
    fun problemName(k: String?, lang: String) = if (lang == "es") problem(k).es else problem(k).en
    /**
     * A null or unlisted country code yields "USD".
     */
    fun currency(country: String?) = CURRENCY[country] ?: "USD"

    // Picks the problem whose label words (longer than 3 chars) best appear in the given name.
    fun matchProblem(name: String): String {
        val s = name.lowercase()
        // The input is lowercased once, and blank text is answered with "other" without scoring.
        if (s.isBlank()) return "other"
        var best = "other"; var bestScore = 0
        for (p in PROBLEMS) {
            // Each problem is tried with three labels: English, Spanish, and its key with
            // underscores as spaces; the best-scoring label of any problem wins.
            for (label in listOf(p.en, p.es, p.key.replace('_', ' '))) {
                // Splits on whitespace, parentheses, commas and slashes, then drops tokens of
                // three characters or fewer, such as "del".
                val tokens = label.lowercase().split(Regex("[\\s(),/]+")).filter { it.length > 3 }
                val hits = tokens.count { s.contains(it) }
                // Hits count ten each and label length breaks ties, so a label longer by more than
                // ten characters can outscore one extra hit.
                val score = hits * 10 + label.length
                // A label with two or more tokens needs at least two hits, and equal scores keep
                // the earlier problem. Example: "Roya del café" hits "roya" and "café" in
                // coffee_rust's Spanish label (2*10+13=33), which beats rust's "Roya" (10+4=14).
                if (hits > 0 && hits >= minOf(2, tokens.size) && score > bestScore) { best = p.key; bestScore = score }
            }
        }
        // Stays "other" when no label meets the hit threshold.
        return best
    }
}
