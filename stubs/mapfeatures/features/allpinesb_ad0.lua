-- Stand-in feature definitions (pines): every name the map generator places from this
-- file, all drawn with one placeholder model. Reclaim values grow with the size.
local features = {}

local function tree(description, factor)
  return {
    description = description,
    object = "allpinesb_ad0_tree.s3o",
    blocking = true,
    reclaimable = true,
    energy = math.floor(40 * factor),
    metal = 0,
    damage = math.floor(60 * factor),
    footprintx = 1,
    footprintz = 1,
    customparams = {
      normaltex = "unittextures/standin_conifer_normal.tga",
    },
  }
end

local sizes = { s = 0.7, m = 1.0, l = 1.3, xl = 1.6 }
for _, color in ipairs({ "green", "brown", "snow", "snowgreen" }) do
  for _, shape in ipairs({ "a", "b", "c" }) do
    for size, factor in pairs(sizes) do
      features["allpinesb_ad0_" .. color .. "_" .. shape .. "_" .. size] = tree("Pine", factor)
    end
  end
end
return features
